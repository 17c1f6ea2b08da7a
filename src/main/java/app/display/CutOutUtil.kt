package app.display

import android.app.Activity

/** Height of the display cut-out at the top of the activity's window. */
object CutOutUtil {

    @JvmStatic
    fun getCutOutHeight(activity: Activity): Int =
        activity.window?.decorView?.rootWindowInsets?.displayCutout?.safeInsetTop ?: 0

    @JvmStatic
    fun getCutoutHeight(activity: Activity) = getCutOutHeight(activity)

    @JvmStatic
    fun hasCutout(activity: Activity) = getCutOutHeight(activity) > 0
}
