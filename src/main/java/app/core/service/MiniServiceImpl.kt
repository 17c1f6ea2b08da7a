/*
 * Serves the mini-game services from one object. Settings come from config keys and
 * MiniConfigStore, and game state from the GameLauncher. Account work goes through the registered
 * account services and SignIn.
 */
package app.core.service

import android.app.Activity
import app.core.ServiceLocator
import app.core.api.AccountPrefUtil
import app.core.api.service.MiniService
import app.mini.quickview.MiniLoginHelper
import cloud.gaming.client.core.plugin.export.service.AccountDataService
import cloud.gaming.client.core.plugin.export.service.ConfigService
import cloud.gaming.client.core.plugin.export.service.MiniGameService
import cloud.gaming.client.core.setting.MiniConfigStore
import com.netease.android.cloudgame.gaming.core.launcher.GameLauncher
import com.netease.android.cloudgame.plugin.export.interfaces.ConfigKey

/** The program's mini-game service: settings, sign-in and launch of the one game. */
class MiniServiceImpl : MiniService, ConfigService, MiniGameService {

    override fun getConfig(key: ConfigKey) = key.value()

    /**
     * Defaults to false, so the tip is not hidden, when the mini config has no hide_login_tip
     * entry.
     */
    override fun isLoginTipHidden() = MiniConfigStore.getBoolean("mini", "hide_login_tip", false)

    /**
     * Reads the same flag that GameStateTracker.reset clears.
     */
    override fun isInGame() = (GameLauncher.instance as GameLauncher.Impl).inGame

    override fun syncUserState() = syncAccount()

    /**
     * Looks up the account service on each call; ServiceLocator throws if none is registered.
     */
    override fun syncAccount() = ServiceLocator.get(app.core.api.service.AccountService::class.java).refreshUserInfo()

    /** Drops the cached user info. */
    override fun resetAccount() {
        // Uses the account service registered under the name "account". The id in prefs stays, so
        // the user still counts as logged in.
        ServiceLocator.getNamedService("account", AccountDataService::class.java).getUserInfoHolder().userInfo.value = null
    }

    /** Signs in unless signed in already, then starts. */
    override fun startLogin(activity: Activity, callback: MiniLoginHelper.StartCallback) =
        if (AccountPrefUtil.getInstance().isLogin()) callback.onStart() else SignIn.signIn { callback.onStart() }

    /**
     * Opens the sign-in dialog; gameCode and gameType are ignored.
     */
    override fun login(activity: Activity, gameCode: String, gameType: String) = SignIn.showLogin(activity)

    /**
     * The from value is ignored; only the code and type reach the launcher.
     */
    override fun launch(activity: Activity, gameCode: String, gameType: String, from: String) =
        (GameLauncher.instance as GameLauncher.Impl).launch(gameCode, gameType)
}
