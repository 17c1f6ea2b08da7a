package app.config

import app.net.ApiUrl
import com.netease.android.cloudgame.network.SimpleHttp

typealias UserRights = cloud.gaming.client.core.setting.MiniConfigStore

/** Request to /api/v1/micro_configs; its answer is the config JSON. */
class MicroConfigRequest(url: String) : SimpleHttp.Request(url)

/** A failed config sync still runs the callback. */
class MicroConfigFailCallback(private val callback: Runnable?) : SimpleHttp.FailureCallback {
    override fun onFailure(code: Int, msg: String?) {
        callback?.run()
    }
}

/**
 * Remote config values by key, fetched from the server. A matching fetch stores whether the
 * given device value is listed under the key.
 */
object RemoteConfig {

    val instance get() = this

    val values = HashMap<String, String>()

    fun fetch(key: String) = fetchMatching(key, null)

    fun fetchMatching(key: String, value: String?, partial: Boolean = false) {
        val request = SimpleHttp.Request(ApiUrl.build("/api/v2/remote_configs"))
        request.params["key"] = key
        if (value != null) {
            request.params["match"] = value
            request.params["partial"] = partial.toString()
        }
        request.responseHandler = { json ->
            values[key] = if (value == null) json.optString("value") else json.optBoolean("matched").toString()
        }
        SimpleHttp.Client.enqueue(request)
    }

    fun load(key: String) = fetch(key)

    fun loadForDevice(key: String, value: String?, partial: Boolean = false) = fetchMatching(key, value, partial)
}
