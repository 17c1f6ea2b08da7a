package app.mini.quickview

import app.core.api.data.MiniGameInfo
import app.log.LogUtil
import com.netease.android.cloudgame.network.SimpleHttp

/** Shows the game info's disclaimers on the quick view. */
class GameInfoSuccessCallback(private val quickView: MiniQuickView) : SimpleHttp.SuccessCallback<MiniGameInfo> {
    override fun onSuccess(response: MiniGameInfo) {
        MiniQuickView.updateDisclaimer(quickView, response)
    }
}

/** A failed game-info request leaves the disclaimers as they are. */
class GameInfoFailCallback(private val quickView: MiniQuickView) : SimpleHttp.FailureCallback {
    override fun onFailure(code: Int, msg: String?) {
        LogUtil.error("MiniQuickView", "game info failed: $code $msg")
    }
}

/** Runs when the "mini" config sync ends, either way. */
object MiniConfigSyncCallback : Runnable {
    override fun run() {
        LogUtil.info("MiniQuickView", "mini config sync done")
    }
}
