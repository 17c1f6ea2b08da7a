package com.netease.android.cloudgame.mini

import android.view.View
import app.mini.quickview.MiniQuickView

/** The quick view's login button runs the start flow. */
class MiniQuickViewClickListener(private val quickView: MiniQuickView) : View.OnClickListener {
    override fun onClick(v: View) {
        MiniQuickView.runStartFlow(quickView)
    }
}

/** Ends the download check: the start text shows again either way. */
class MiniQuickViewDownloadCallback(private val quickView: MiniQuickView) {
    fun onChecked() {
        MiniQuickView.setStartButtonVisible(quickView, true)
    }
}
