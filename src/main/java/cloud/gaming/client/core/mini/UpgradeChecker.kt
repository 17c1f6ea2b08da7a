package cloud.gaming.client.core.mini

import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import app.net.ApiUrl
import com.netease.android.cloudgame.application.CGApp
import com.netease.android.cloudgame.mini.R
import com.netease.android.cloudgame.network.SimpleHttp

/** Posted to have the upgrade indicator checked again. */
class UpgradeEvent

/**
 * Compares the app's version with the server's current one. A manual check says the result in
 * a dialog; every check hands it to the callback.
 */
class UpgradeChecker {

    var callback: ((Boolean) -> Unit)? = null
    var dialog: Dialog? = null

    fun check(activity: Activity?, manual: Boolean, callback: ((Boolean) -> Unit)? = null) {
        this.callback = callback
        val request = SimpleHttp.Request(ApiUrl.build("/api/v2/app_version"))
        request.responseHandler = { json ->
            val latest = json.optString("version")
            val hasUpgrade = isNewer(latest, CGApp.getAppInfo().versionName ?: "")
            this.callback?.invoke(hasUpgrade)
            if (manual && activity != null && !activity.isFinishing) {
                val msg = if (hasUpgrade) activity.getString(R.string.mini_upgrade_found, latest)
                else activity.getString(R.string.mini_upgrade_latest)
                dialog = AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(R.string.mini_ok, null).show()
            }
        }
        SimpleHttp.Client.enqueue(request)
    }

    fun checkUpgrade(activity: Activity, manual: Boolean) = check(activity, manual)

    companion object {
        /** "1.2.10" is newer than "1.2.9"; missing parts count as 0. */
        fun isNewer(latest: String, current: String): Boolean {
            val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
            val b = current.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }
}
