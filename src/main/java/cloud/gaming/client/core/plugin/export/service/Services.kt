/*
 * Interfaces the mini screens use for accounts, config, game launch and pay time; CGApp binds them
 * to its service implementations. AccountService takes observers of login and logout, and
 * UserInfoHolder carries user info as LiveData.
 */
package cloud.gaming.client.core.plugin.export.service

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import cloud.gaming.client.core.util.SimpleCallback
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse
import com.netease.android.cloudgame.plugin.export.interfaces.ConfigKey

typealias MiniSession = app.core.api.service.GameStateTracker

interface AccountObserver {
    fun onAccountLogin(userId: String)

    fun onAccountLogout()
}

interface AccountService {
    fun addAccountObserver(observer: AccountObserver)

    fun removeAccountObserver(observer: AccountObserver)

    fun fetchUserInfo(callback: SimpleHttp.Callback<UserInfoResponse>, failure: SimpleHttp.FailureCallback? = null)

    fun logout()
}

/** Holds the latest user info; null while logged out. */
class UserInfoHolder {
    /**
     * A new observer receives the current value at once if one is set.
     */
    val userInfo = MutableLiveData<UserInfoResponse>()
}

interface AccountDataService {
    fun getUserInfoHolder(): UserInfoHolder
}

interface ConfigService {
    fun getConfig(key: ConfigKey): String

    fun isLoginTipHidden(): Boolean
}

interface MiniGameService {
    fun login(activity: Activity, gameCode: String, gameType: String)

    fun resetAccount()

    fun syncAccount()

    /**
     * gameCode and gameType are as in login; from names the calling entry point, for example
     * "mini_quick_view".
     */
    fun launch(activity: Activity, gameCode: String, gameType: String, from: String)
}

interface PayService {
    fun requestGamingTime(activity: Activity, from: String, callback: SimpleCallback)
}
