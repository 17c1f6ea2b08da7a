/* Stand-in for billing: asks the server's billing route, which answers unpaid, then invokes the callback. */
package app.core.service

import android.app.Activity
import app.core.common.AccountPrefUtil
import app.net.ApiUrl
import cloud.gaming.client.core.plugin.export.service.PayService
import cloud.gaming.client.core.util.SimpleCallback
import com.netease.android.cloudgame.network.SimpleHttp

class PayServiceImpl : PayService {

    /**
     * The callback runs only when the server answers. A failed request never calls it, since no
     * failure callback is set.
     */
    override fun requestGamingTime(activity: Activity, from: String, callback: SimpleCallback) {
        val request = SimpleHttp.Request(ApiUrl.build("/api/v2/pay/gaming_time"))
        // Sends the user id stored in prefs, which is null when nobody is signed in.
        request.params["user_id"] = AccountPrefUtil.getInstance().getUserId()
        request.params["from"] = from
        request.responseHandler = { callback.onResult() }
        SimpleHttp.Client.enqueue(request)
    }
}
