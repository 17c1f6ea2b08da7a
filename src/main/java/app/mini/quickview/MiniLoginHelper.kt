package app.mini.quickview

import android.app.Activity
import app.core.ServiceLocator
import app.core.api.data.MiniGameInfo
import app.core.api.service.MiniService
import cloud.gaming.client.core.plugin.export.service.MiniGameService
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.plugin.export.interfaces.ConfigKey
import com.netease.android.cloudgame.utils.MiniUtils
import common.ext.showToast

/** The quick view's start flow after sign-in. */
class MiniLoginHelper {

    /** Runs once the user is signed in. */
    class StartCallback(private val checker: MiniQuickViewDownloadChecker) {
        fun onStart() = checker.check()
    }
}

/** Checks the launch info, then launches the game; a failure is told to the user. */
class MiniQuickViewDownloadChecker(private val activity: Activity) {
    fun check() {
        val service = ServiceLocator.get(MiniService::class.java)
        SimpleHttp.api().requestLaunchInfo(
            MiniGameInfo::class.java,
            service.getConfig(ConfigKey.GAME_ID),
            service.getConfig(ConfigKey.APP_CHANNEL),
            MiniUtils.getAppKey(),
            SimpleHttp.SuccessCallback<MiniGameInfo> {
                ServiceLocator.get(MiniGameService::class.java).launch(activity, "ymjh_mini_1", "mobile", "mini_quick_view")
            },
            SimpleHttp.FailureCallback { _, msg -> showToast(msg) })
    }
}
