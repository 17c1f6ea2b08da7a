/*
 * Keeps the signed-in user for the program: its id in prefs through AccountPrefUtil, its info in
 * one UserInfoHolder, and two notification lists. fetchUserInfo asks the server for the user whose
 * stored id it sends, and puts the answer in the holder before calling back. signedIn stores the
 * id, records it in the multi-box user store and notifies both lists, while logout clears the id
 * and the info.
 */
package app.core.service

import app.core.api.service.AccountListener
import app.core.common.AccountPrefUtil
import app.net.ApiUrl
import cloud.gaming.client.core.account.multibox.MultiBoxUserStore
import cloud.gaming.client.core.plugin.export.service.AccountDataService
import cloud.gaming.client.core.plugin.export.service.AccountObserver
import cloud.gaming.client.core.plugin.export.service.AccountService
import cloud.gaming.client.core.plugin.export.service.UserInfoHolder
import com.netease.android.cloudgame.application.CGApp
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse

/**
 * The program's account service: the signed-in user, its info from the server, and who is told
 * of login and logout (AccountListeners and AccountObservers alike).
 */
class AccountServiceImpl : app.core.api.service.AccountService, AccountService, AccountDataService {

    private val listeners = ArrayList<AccountListener>()
    private val observers = ArrayList<AccountObserver>()
    private val holder = UserInfoHolder()

    override fun registerListener(listener: AccountListener) {
        // Duplicates are ignored, so each listener hears a login once.
        if (listener !in listeners) listeners.add(listener)
    }

    override fun removeListener(listener: AccountListener) {
        listeners.remove(listener)
    }

    override fun addAccountObserver(observer: AccountObserver) {
        if (observer !in observers) observers.add(observer)
    }

    override fun removeAccountObserver(observer: AccountObserver) {
        observers.remove(observer)
    }

    override fun getUserInfoHolder() = holder

    /**
     * Passes only an empty success callback, so the fetch just refreshes the holder.
     */
    override fun refreshUserInfo() = fetchUserInfo(SimpleHttp.Callback { })

    /** Fetches the signed-in user's info, publishes it, then calls back. */
    override fun fetchUserInfo(callback: SimpleHttp.Callback<UserInfoResponse>, failure: SimpleHttp.FailureCallback?) {
        val request = SimpleHttp.Request(ApiUrl.build("/api/v2/user_info"))
        request.responseType = UserInfoResponse::class.java
        request.params["user_id"] = AccountPrefUtil.getInstance().getUserId()
        request.successCallback = SimpleHttp.SuccessCallback<UserInfoResponse> { info ->
            holder.userInfo.value = info
            callback.onSuccess(info)
        }
        request.failureCallback = failure
        SimpleHttp.Client.enqueue(request)
    }

    /** Keeps the signed-in user and tells the listeners. */
    fun signedIn(info: UserInfoResponse) {
        // Without a user id the answer is dropped: nothing is stored and no one is told.
        val userId = info.userId ?: return
        AccountPrefUtil.getInstance().setUserId(userId)
        MultiBoxUserStore.addUser(CGApp.getApplicationContext(), userId)
        holder.userInfo.value = info
        // Iterating over copies lets a listener remove itself while it is being notified.
        listeners.toList().forEach { it.onLogin(userId) }
        observers.toList().forEach { it.onAccountLogin(userId) }
    }

    override fun logout() {
        // Storing a null id makes isLoggedIn false.
        AccountPrefUtil.getInstance().setUserId(null)
        holder.userInfo.value = null
        // AccountListeners get no logout call; only the observers hear of it.
        observers.toList().forEach { it.onAccountLogout() }
    }
}
