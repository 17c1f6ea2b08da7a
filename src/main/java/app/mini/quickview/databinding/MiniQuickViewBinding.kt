package app.mini.quickview.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The views of mini_quick_layout, found by MiniQuickView.
 */
class MiniQuickViewBinding(
    val root: View,
    val bottomDisclaimerText: TextView,
    val miniBg: ImageView,
    val miniGameStart: LinearLayout,
    val miniGoLogin: FrameLayout,
    val miniGoLoginText: TextView,
    val miniStartDesc: TextView,
    val miniStartProgress: ProgressBar,
    val miniVersion: TextView,
    val topDisclaimerText: TextView
)
