package app.mini.quickview

import android.app.Activity
import android.content.Context
import app.core.api.data.MiniGameInfo
import com.netease.android.cloudgame.mini.MiniQuickViewDownloadCallback
import com.netease.android.cloudgame.network.SimpleHttp
import common.ext.showToast

/** The launch info arrived: the download check passed, unless the activity is gone. */
class LaunchCheckSuccessCallback(
    private val context: Context,
    private val callback: MiniQuickViewDownloadCallback
) : SimpleHttp.SuccessCallback<MiniGameInfo> {
    override fun onSuccess(response: MiniGameInfo) {
        if ((context as? Activity)?.isFinishing != true) {
            callback.onChecked()
        }
    }
}

/** The launch info failed: the user is told why. */
class LaunchCheckFailCallback(private val callback: MiniQuickViewDownloadCallback) : SimpleHttp.FailureCallback {
    override fun onFailure(code: Int, msg: String?) {
        if (!msg.isNullOrEmpty()) {
            showToast(msg)
        }
        callback.onChecked()
    }
}
