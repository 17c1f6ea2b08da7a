/*
 * Frame layout that toggles visibility between its children and a lazily created loading view.
 */
package com.netease.android.cloudgame.commonui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

/** Shows either its content or, while loading, the view its [loadingChecker] makes. */
class LoaderLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var loadingChecker: LoadingChecker? = null
    var loadingView: View? = null
        private set

    fun showLoading() {
        // The view is created and added once; without a loadingChecker it stays null and all
        // children hide.
        val view = loadingView ?: loadingChecker?.createView()?.also {
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            loadingView = it
        }
        // Content goes INVISIBLE, so it keeps its layout space while loading.
        for (i in 0 until childCount) getChildAt(i).visibility = if (getChildAt(i) == view) VISIBLE else INVISIBLE
    }

    fun showContent() {
        // Before the first showLoading, loadingView is null, so every child becomes visible.
        for (i in 0 until childCount) getChildAt(i).visibility = if (getChildAt(i) == loadingView) GONE else VISIBLE
    }

    /** Makes the loading indicator. */
    class LoadingChecker(private val context: Context) {
        fun createView(): View = ProgressBar(context)
    }
}
