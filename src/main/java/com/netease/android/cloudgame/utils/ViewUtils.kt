/*
 * View and context helpers for pixel conversion, visibility, touch-area widening and finding the
 * activity behind a context.
 */
package com.netease.android.cloudgame.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import com.netease.android.cloudgame.application.CGApp

/**
 * Uses the system display density and truncates toward zero. Example: 10 dp at density 2.75 is
 * 27.5, which gives 27.
 */
fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

fun View.setVisible(visible: Boolean) {
    // Hidden views are GONE, never INVISIBLE, so they also give up their layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setVisibleOrGone(visible: Boolean) = setVisible(visible)

fun View.setShown() = setVisible(true)

fun View.visible() = setVisible(true)

fun View.setGone() = setVisible(false)

fun View.gone() = setVisible(false)

fun View.setClickListener(listener: View.OnClickListener) = setOnClickListener(listener)

fun View.onClick(action: (View) -> Unit) = setOnClickListener { action(it) }

/** Widens the parent's touch target for this view by the given pixels on each side. */
fun View.setTouchArea(horizontal: Int, vertical: Int) {
    // A view whose parent is not a View is left unchanged.
    val parent = parent as? View ?: return
    // Deferred to a later main-thread turn, so the hit rect is read after pending layout.
    parent.post {
        val rect = Rect()
        getHitRect(rect)
        // Negative insets grow the rect. Example: 10, 20 on (0, 0, 50, 50) gives (-10, -20, 60,
        // 70).
        rect.inset(-horizontal, -vertical)
        // A parent holds a single touch delegate, so widening a second child replaces this one.
        parent.touchDelegate = TouchDelegate(rect, this)
    }
}

fun View.expandClickArea(size: Int) = setTouchArea(size, size)

fun getStringRes(id: Int): String = CGApp.getAppResources().getString(id)

fun getResString(id: Int): String = getStringRes(id)

fun Context.findActivity(): Activity? {
    var c: Context? = this
    // Unwraps ContextWrapper layers until an Activity appears; an application context or a
    // non-wrapper ends in null.
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/**
 * The JVM name keeps this from clashing with the extension, which compiles to the same static
 * signature.
 */
@JvmName("findActivityOf")
fun findActivity(context: Context): Activity? = context.findActivity()

fun getActivity(view: View): Activity? = view.context.findActivity()
