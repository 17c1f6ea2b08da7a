/*
 * A ConstraintLayout that closes the soft keyboard whenever a touch starts anywhere inside it,
 * without changing how touches reach its children.
 */
package com.netease.android.cloudgame.gaming.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout

/** Hides the soft keyboard when the user touches the layout. */
class HideKeyBoardConstraintLayout(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Only the first touch of a gesture hides the keyboard, so moves and ups do not call the
        // input method again.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
        }
        // The superclass answer is returned, so the layout never takes a gesture from its
        // children.
        return super.onInterceptTouchEvent(ev)
    }
}
