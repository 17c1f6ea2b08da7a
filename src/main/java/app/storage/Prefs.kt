package app.storage

import android.content.Context
import android.content.SharedPreferences
import com.netease.android.cloudgame.application.CGApp

/**
 * The program's one preference store; the other prefs names are aliases of it.
 */
object Prefs {

    @JvmField
    val instance = this

    @JvmStatic
    val prefs: SharedPreferences
        get() = CGApp.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getLong(key: String): Long = prefs.getLong(key, 0)
}
