/*
 * Plain mutable holders for config and info response fields, all nullable strings except
 * needSyncAccount.
 */
package cloud.gaming.client.core.plugin.export.data

/** The micro config (and the login config, which fills the toast fields). */
class MicroConfigResponse {
    var padBg: String? = null
    var phoneBg: String? = null
    var needSyncAccount = false
    var topDisclaimer: String? = null
    var bottomDisclaimer: String? = null
    var newUserFreeTime: String? = null
    var dailyAwardCount: String? = null
    var dailyAwardLimit: String? = null
    var newUserToastText: String? = null
    var dailyToastText: String? = null

    /**
     * Null and empty both count as having no background.
     */
    fun hasPadBg() = !padBg.isNullOrEmpty()

    fun hasPhoneBg() = !phoneBg.isNullOrEmpty()
}

class MicroInfoResponse {
    var freeTimeHelp: String? = null
}
