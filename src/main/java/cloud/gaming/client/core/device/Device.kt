/*
 * Display cut-out alias and a multi-window check requiring a non-null activity on API 24+.
 */
package cloud.gaming.client.core.device

import android.app.Activity
import android.os.Build

typealias CutOutUtil = app.display.CutOutUtil

object MultiWindowUtil {
    fun isSupported(activity: Activity?) = activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
