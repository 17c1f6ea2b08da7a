package cloud.gaming.client.core.setting

import org.json.JSONObject

/**
 * Config values synced from the server, by namespace ("mini"). The skip switches are also read
 * under their UserRights names.
 */
object MiniConfigStore {

    private val configs = HashMap<String, JSONObject>()

    val instance get() = this

    fun put(namespace: String, values: JSONObject) {
        configs[namespace] = values
    }

    fun getBoolean(namespace: String, key: String, def: Boolean): Boolean =
        configs[namespace]?.optBoolean(key, def) ?: def

    fun getString(namespace: String, key: String, def: String): String =
        configs[namespace]?.optString(key, def) ?: def

    /** The "time_mode" of the mini config selects the pay-time or the subscribe row. */
    fun isPayTimeMode() = getString("mini", "time_mode", "") == "pay_time"

    fun isSubscribeMode() = getString("mini", "time_mode", "") == "subscribe"

    fun skipLoginToast() = getBoolean("mini", "skip_login_toast", false)

    fun skipFreeTimeExhaustedToast() = getBoolean("mini", "skip_free_time_exhausted_toast", false)

    fun skipPayTimeExhaustedToast() = getBoolean("mini", "skip_pay_time_exhausted_toast", false)

    fun skipVipExhaustedToast() = getBoolean("mini", "skip_vip_exhausted_toast", false)

    fun isFreeTimeTipShown() = skipFreeTimeExhaustedToast()

    fun isDailyTimeTipShown() = skipPayTimeExhaustedToast()

    fun isVipTimeTipShown() = skipVipExhaustedToast()
}
