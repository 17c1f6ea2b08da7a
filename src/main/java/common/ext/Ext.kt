/*
 * Shortcuts to the shared dp conversion and toast.
 */
package common.ext

import ui.util.Toasts

fun dpToPx(dp: Int): Int = com.netease.android.cloudgame.utils.dpToPx(dp)

/**
 * A null message shows an empty toast.
 */
fun showToast(msg: String?) = Toasts.showToast(msg ?: "")
