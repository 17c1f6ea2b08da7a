package com.netease.android.cloudgame.commonui.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button with an optional icon before its text. */
class IconButton(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    fun setIcon(icon: Drawable?) = setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
}
