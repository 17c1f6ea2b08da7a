/*
 * Finishes start-up after a successful automatic login for MiniFragment: unless the fragment is
 * detached, it prepares and starts the app with the fragment's activity, then reports the app
 * open.
 */
package app.mini;

import androidx.fragment.app.FragmentActivity;

import com.netease.android.cloudgame.activity.HomeActivity;
import com.netease.android.cloudgame.plugin.export.interfaces.LoginImpl;

import app.AppInit;
import app.common.AppUtils;
import app.core.ServiceLocator;
import app.core.common.service.LoginHelper;
import app.core.common.service.LoginListener;
import app.core.common.service.LoginService;

public final class LoginCallback implements LoginListener {

    public final MiniFragment fragment;

    public LoginCallback(MiniFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoginSuccess() {
        // A login answered after the fragment has left its activity starts nothing.
        if (!fragment.isAdded()) {
            return;
        }
        AppUtils.prepare(MiniFragment.baseActivityOf(fragment));
        AppInit.instance.start();
        // For the M_PAY login implementation on a HomeActivity, a new helper is created and stored
        // on the activity, and its onStart and onResume are called directly here.
        if (ServiceLocator.get(LoginService.class).getLoginImpl() == LoginImpl.M_PAY) {
            FragmentActivity activity = fragment.requireActivity();
            if (activity instanceof HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) activity;
                homeActivity.loginHelper = ServiceLocator.get(LoginService.class).createLoginHelper(activity);
                LoginHelper loginHelper = homeActivity.loginHelper;
                if (loginHelper != null) {
                    loginHelper.onStart();
                    loginHelper.onResume();
                }
            }
        }
        // The open report happens here, since onResume skips it while automatic login is pending.
        fragment.reportAppOpen();
    }
}
