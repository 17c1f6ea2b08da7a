package cloud.gaming.client.core.mini

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.lifecycle.Observer
import cloud.gaming.client.core.plugin.ServiceLocator
import cloud.gaming.client.core.plugin.export.service.AccountService
import com.netease.android.cloudgame.mini.UserInfoView
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse

typealias AnnouncementRequest = app.mini.quickview.StringRequest

/** Renders each user info the LiveData publishes. */
class UserInfoObserver(private val view: UserInfoView) : Observer<UserInfoResponse> {
    override fun onChanged(value: UserInfoResponse?) = view.updateUserInfo(value)
}

/** Refreshes the VIP help icon with freshly fetched info. */
class MicroUserInfoCallback(private val view: UserInfoView) : SimpleHttp.Callback<UserInfoResponse> {
    override fun onSuccess(response: UserInfoResponse) = view.updateHelpIcon(response)
}

/** Logs out; the account service then tells the view, which shows the login button. */
class LogoutCallback(private val view: UserInfoView) : Runnable {
    override fun run() = ServiceLocator.getService(AccountService::class.java).logout()
}

class LogoutConfirmListener(private val context: Context, private val callback: LogoutCallback) : View.OnClickListener {
    override fun onClick(v: View?) = callback.run()
}

/** Closing the announcements marks them read: the red dot goes. */
class AnnouncementDismissCallback(private val view: UserInfoView, private val autoPopup: Boolean) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        view.binding?.miniAnnoRed?.visibility = View.GONE
    }
}
