/* Stand-in for the login SDK: signs in through the server's sign-in route, which makes or finds the account. */
package app.core.service

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import androidx.fragment.app.FragmentActivity
import app.core.ServiceLocator
import app.core.common.activity.BaseActivity
import app.core.common.service.AutoLoginService
import app.core.common.service.LoginHelper
import app.core.common.service.LoginListener
import app.core.common.service.LoginService
import app.net.ApiUrl
import cloud.gaming.client.core.plugin.export.service.AccountService
import com.netease.android.cloudgame.mini.R
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse
import com.netease.android.cloudgame.plugin.export.interfaces.LoginImpl
import ui.util.Toasts
import java.util.WeakHashMap

object SignIn {

    private val dialogs = WeakHashMap<Activity, Dialog>()

    /** The account signed in with: the system property "cg.account", else "player". */
    fun account(): String = System.getProperty("cg.account", "player")

    /** The login UI: a dialog naming the account, whose confirm button signs in. */
    fun showLogin(activity: Activity) {
        if (dialogs[activity]?.isShowing == true) return
        dialogs[activity] = AlertDialog.Builder(activity).setTitle(R.string.mini_login_title).setMessage(account())
            .setPositiveButton(R.string.mini_login_confirm) { _, _ -> signIn(null) }
            .setNegativeButton(R.string.app_logout_cancel, null)
            .show()
    }

    fun signIn(then: Runnable?) {
        val request = SimpleHttp.Request(ApiUrl.build("/api/v2/login"))
        request.responseType = UserInfoResponse::class.java
        request.params["account"] = account()
        request.successCallback = SimpleHttp.SuccessCallback<UserInfoResponse> { info ->
            (ServiceLocator.get(AccountService::class.java) as AccountServiceImpl).signedIn(info)
            then?.run()
        }
        request.failureCallback = SimpleHttp.FailureCallback { _, msg -> Toasts.showErrorToast(msg ?: "") }
        SimpleHttp.Client.enqueue(request)
    }
}

class LoginServiceImpl : LoginService, AutoLoginService {

    /** The system property "cg.autoLogin" = "true" turns auto-login on. */
    override fun isEnabled() = System.getProperty("cg.autoLogin") == "true"

    /** Signs in with no UI. */
    override fun login(activity: BaseActivity, listener: LoginListener) = SignIn.signIn { listener.onLoginSuccess() }

    /** The system property "cg.loginImpl" names the backend. */
    override fun getLoginImpl() = LoginImpl.valueOf(System.getProperty("cg.loginImpl", LoginImpl.DEFAULT.name))

    override fun createLoginHelper(activity: FragmentActivity): LoginHelper = MPayLoginHelper()
}

/** The M_PAY backend's helper; it records the lifecycle steps it was driven through. */
class MPayLoginHelper : LoginHelper {
    val steps = ArrayList<String>()

    override fun onStart() {
        steps.add("onStart")
    }

    override fun onResume() {
        steps.add("onResume")
    }
}
