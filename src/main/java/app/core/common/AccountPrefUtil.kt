package app.core.common

import app.storage.Prefs

/** The logged-in state: the signed-in user's id kept in prefs. */
class AccountPrefUtil private constructor() {

    fun getUserId(): String? = Prefs.prefs.getString("user_id", null)

    fun setUserId(userId: String?) = Prefs.prefs.edit().putString("user_id", userId).apply()

    fun isLoggedIn() = !getUserId().isNullOrEmpty()

    fun isLogin() = isLoggedIn()

    companion object {
        private val instance = AccountPrefUtil()

        @JvmStatic
        fun getInstance() = instance
    }
}
