/*
 * Forwards dp-to-pixel conversion to the cloudgame utils function of that name.
 */
package base.ui.common.view.util

fun dpToPx(dp: Int): Int = com.netease.android.cloudgame.utils.dpToPx(dp)
