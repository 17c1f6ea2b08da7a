package app.core.api.service

import android.app.Activity
import app.mini.quickview.MiniLoginHelper
import com.netease.android.cloudgame.gaming.core.launcher.GameLauncher
import com.netease.android.cloudgame.plugin.export.interfaces.ConfigKey

interface AccountListener {
    fun onLogin(userId: String)

    fun onFragmentStart() {}

    fun onFragmentStop() {}
}

interface AccountService {
    fun registerListener(listener: AccountListener)

    fun removeListener(listener: AccountListener)

    /** Fetches the user info again and publishes it. */
    fun refreshUserInfo()
}

interface MiniService {
    fun getConfig(key: ConfigKey): String

    fun startLogin(activity: Activity, callback: MiniLoginHelper.StartCallback)

    fun syncUserState()

    fun isInGame(): Boolean
}

/** Whether a game runs; the home screen being refreshed means none does. */
object GameStateTracker {
    @JvmStatic
    fun refresh() = reset()

    @JvmStatic
    fun reset() {
        (GameLauncher.instance as GameLauncher.Impl).inGame = false
    }
}
