/*
 * Persists signed-in user ids and a guide-seen flag in the "multibox" shared preferences.
 */
package cloud.gaming.client.core.account.multibox

import android.content.Context

/** The accounts signed in on this device, for multi-boxing, and whether its guide was seen. */
object MultiBoxUserStore {

    class User(val userId: String)

    private fun prefs(context: Context) = context.getSharedPreferences("multibox", Context.MODE_PRIVATE)

    /**
     * Sorted by id, so the order is stable regardless of insertion.
     */
    fun getUsers(context: Context): List<User> =
        prefs(context).getStringSet("users", emptySet())!!.sorted().map { User(it) }

    fun addUser(context: Context, userId: String) {
        // Set plus makes a new set; adding an existing id changes nothing.
        val users = prefs(context).getStringSet("users", emptySet())!! + userId
        prefs(context).edit().putStringSet("users", users).apply()
    }

    fun isGuideShown(context: Context) = prefs(context).getBoolean("guide_shown", false)

    fun setGuideShown(context: Context) = prefs(context).edit().putBoolean("guide_shown", true).apply()
}
