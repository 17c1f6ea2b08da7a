/*
 * Loads the server's "mini" config and reads named switches and labels from MiniConfigStore. fetch
 * calls V1Config.syncFromServer, which queues a request to /api/v1/micro_configs. On success,
 * MiniV1SyncFromServerCallback stores the JSON under its namespace, sets loaded and runs the
 * callback. Until a sync has stored values, the getters return their defaults, such as string
 * resources.
 */
package com.netease.android.cloudgame.config

import app.config.MicroConfigFailCallback
import app.config.MicroConfigRequest
import app.core.ServiceLocator
import app.core.api.service.MiniService
import app.net.ApiUrl
import cloud.gaming.client.core.setting.MiniConfigStore
import com.netease.android.cloudgame.mini.R
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.plugin.export.interfaces.ConfigKey
import com.netease.android.cloudgame.utils.MiniUtils
import com.netease.android.cloudgame.utils.getStringRes
import org.json.JSONObject

typealias MiniV1ConfigSync = MiniV1SyncFromServerCallback

/** The "mini" config and the names it gives the time kinds. */
class MiniConfig {

    /** Runs [done] at once when the config is loaded, else after a sync. */
    fun fetch(namespace: String, done: Runnable) {
        // loaded is shared by all namespaces and is set only by a successful sync.
        if (loaded) done.run() else v1Config.syncFromServer(namespace, done)
    }

    fun isPlayTimeEntryEnabled() = MiniConfigStore.getBoolean("mini", "play_time_entry_switch", false)

    /**
     * Falls back to the mini_vip_name string when the config lacks vip_name or is not yet synced.
     */
    fun getVipName() = MiniConfigStore.getString("mini", "vip_name", getStringRes(R.string.mini_vip_name))

    fun getFreeTimeName() = MiniConfigStore.getString("mini", "free_time_name", getStringRes(R.string.mini_free_time_name))

    fun getPayTimeName() = MiniConfigStore.getString("mini", "pay_time_name", getStringRes(R.string.mini_pay_time_name))

    /** Syncs a namespace from /api/v1/micro_configs. */
    class V1Config {
        fun syncFromServer(namespace: String, callback: Runnable?) {
            val mini = ServiceLocator.get(MiniService::class.java)
            val request = MicroConfigRequest(ApiUrl.build("/api/v1/micro_configs"))
            request.params["game_id"] = mini.getConfig(ConfigKey.GAME_ID)
            request.params["app_channel"] = mini.getConfig(ConfigKey.APP_CHANNEL)
            request.params["app_key"] = MiniUtils.getAppKey()
            request.successCallback = MiniV1SyncFromServerCallback(namespace, callback)
            request.failCallback = MicroConfigFailCallback(callback)
            SimpleHttp.Client.enqueue(request)
        }
    }

    companion object {
        @JvmStatic
        val instance = MiniConfig()

        @JvmStatic
        val v1Config = V1Config()

        /**
         * False until MiniV1SyncFromServerCallback succeeds; nothing here resets it.
         */
        @JvmStatic
        var loaded = false

        @JvmStatic
        var fullSpeedDownloadEnabled = false
    }
}

/** Stores the synced config under its namespace, marks it loaded and runs the callback. */
class MiniV1SyncFromServerCallback(private val namespace: String, private val callback: Runnable?) :
    SimpleHttp.SuccessCallback<JSONObject> {
    override fun onSuccess(response: JSONObject) {
        // Stores before setting loaded, so a done callback reading MiniConfigStore sees the new
        // values.
        MiniConfigStore.put(namespace, response)
        MiniConfig.loaded = true
        callback?.run()
    }
}
