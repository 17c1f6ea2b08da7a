package app.display

import android.app.Activity
import android.os.Build

/** The display cut-out height at the top of the activity's window; the other names are aliases. */
object CutOutUtil {
    @JvmStatic
    fun getCutOutHeight(activity: Activity): Int =
        if (Build.VERSION.SDK_INT >= 28) activity.window.decorView.rootWindowInsets?.displayCutout?.safeInsetTop ?: 0 else 0

    @JvmStatic
    fun getCutoutHeight(activity: Activity): Int = getCutOutHeight(activity)

    @JvmStatic
    fun hasCutout(activity: Activity): Boolean = getCutOutHeight(activity) > 0
}
