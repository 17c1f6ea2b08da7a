package com.netease.android.cloudgame.commonui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** A text field of the feedback form. */
class CountPromptEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs)
