/*
 * Contracts for login. One service picks the backend and makes a lifecycle helper for each
 * activity. Another signs in automatically when enabled and tells a listener on success.
 */
package app.core.common.service

import androidx.fragment.app.FragmentActivity
import app.core.common.activity.BaseActivity
import com.netease.android.cloudgame.plugin.export.interfaces.LoginImpl

interface LoginListener {
    fun onLoginSuccess()
}

/** Drives a login backend along its host activity's lifecycle. */
interface LoginHelper {
    fun onStart()

    fun onResume()
}

interface LoginService {
    fun getLoginImpl(): LoginImpl

    fun createLoginHelper(activity: FragmentActivity): LoginHelper
}

interface AutoLoginService {
    fun isEnabled(): Boolean

    fun login(activity: BaseActivity, listener: LoginListener)
}
