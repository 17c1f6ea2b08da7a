/*
 * Hosts the splash screen that starts the app: on first view creation it either runs automatic
 * login, whose LoginCallback finishes start-up, or prepares and starts the app directly, unless
 * AppUtils reports a restored state. It also listens to GameLauncher status changes and toasts
 * failure messages, shows or hides a cover view on configuration changes, and requests sensor
 * landscape when resumed in portrait. reportAppOpen runs from onResume when no automatic login is
 * pending and from LoginCallback after a login.
 */
package app.mini;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.netease.android.cloudgame.enhance.analysis.ReportLevel;
import com.netease.android.cloudgame.gaming.core.launcher.GameLauncher;
import com.netease.android.cloudgame.libapp.R;
import com.netease.android.cloudgame.mini.UserInfoView;

import app.AppInit;
import app.common.AppUtils;
import app.core.ServiceLocator;
import app.core.common.AccountPrefUtil;
import app.core.common.activity.BaseActivity;
import app.core.common.fragment.BaseFragment;
import app.core.common.service.AutoLoginService;
import app.enhance.EnhanceModule;
import app.image.DefaultImageLoader;
import app.image.ImageLoaders;
import app.lifecycle.ActivityTracker;
import app.log.LogUtil;
import app.storage.Prefs;
import app.ui.binding.UserInfoBinding;
import ui.util.Toasts;

public final class MiniFragment extends BaseFragment implements GameLauncher.StatusListener {

    /**
     * Non-null only when the service reports itself enabled; onResume then leaves the open report
     * to LoginCallback.
     */
    public AutoLoginService autoLoginService;

    public UserInfoView userInfoView;

    public View coverView;

    public View rootView;

    @Override
    public void onLauncherReady() {
    }

    @Override
    public void onGameLauncherStatus(GameLauncher.LauncherStatus status, int percent, GameLauncher.StatusInfo info) {
        LogUtil.info("MiniFragment", "onGameLauncherStatus " + status);
        // Only FAIL statuses carrying info are shown; an info status of QUEUING, code 1208 or an
        // empty message shows nothing.
        if (status == GameLauncher.LauncherStatus.FAIL && info != null) {
            if (info.status == GameLauncher.LauncherStatus.QUEUING) {
                return;
            }
            if (info.code == 1208) {
                return;
            }
            if (!TextUtils.isEmpty(info.message)) {
                Toasts.showErrorToast(info.message);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.debug("MiniFragment", "onCreateView");

        // Reusing the root limits login, start-up and listener registration to the first creation
        // until onDestroy clears it.
        if (rootView != null) {
            return rootView;
        }

        autoLoginService = ServiceLocator.get(AutoLoginService.class).isEnabled()
                ? ServiceLocator.get(AutoLoginService.class) : null;

        View view = inflater.inflate(R.layout.splash_activity, container, false);
        rootView = view;

        if (autoLoginService != null) {
            // On a restored start neither login nor start-up runs here.
            if (!AppUtils.isRestored(getContext())) {
                autoLoginService.login(getBaseActivity(), new LoginCallback(this));
            }
        } else if (!AppUtils.isRestored(getContext())) {
            AppUtils.prepare(getBaseActivity());
            AppInit.instance.start();
        }

        userInfoView = view.findViewById(R.id.app_user_info);
        coverView = view.findViewById(R.id.app_cover);

        ((GameLauncher.Impl) GameLauncher.instance).listeners.add(this);

        // The background uses the view's custom resource when hasCustomBg is set, else the default
        // mini background drawable.
        if (userInfoView != null) {
            UserInfoBinding binding = userInfoView.binding;
            ImageView bg = binding == null ? null : binding.bg;
            if (bg != null) {
                int resId = userInfoView.hasCustomBg ? userInfoView.customBgRes
                        : com.netease.android.cloudgame.mini.R.drawable.mini_bg;
                ((DefaultImageLoader) ImageLoaders.loader).load(bg.getContext(), bg, resId);
            }
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.info("MiniFragment", "onConfigurationChanged, " + newConfig.orientation);

        if (coverView != null) {
            // The two literals differ, so the expected orientation is always landscape: a change
            // to portrait with no picture-in-picture within the last 120000 ms shows the cover,
            // while landscape hides it.
            int orientation = "portrait".equalsIgnoreCase("sensorLandscape")
                    ? Configuration.ORIENTATION_PORTRAIT
                    : Configuration.ORIENTATION_LANDSCAPE;
            boolean sameOrientation = newConfig.orientation == orientation;
            // show the cover only if picture-in-picture was not entered within the last two minutes
            if (!sameOrientation && System.currentTimeMillis()
                    - Prefs.instance.getLong("last_enter_pip_mills") >= 2 * 60 * 1000) {
                coverView.setVisibility(View.VISIBLE);
            } else {
                // Posting runs the hide from the view's message queue, after this callback
                // returns.
                coverView.post(new ViewHider(coverView));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The launcher listener is removed here, not in onDestroyView, because the root view is
        // kept between view creations.
        LogUtil.debug("MiniFragment", "onDestroy");
        ((GameLauncher.Impl) GameLauncher.instance).listeners.remove(this);
        if (userInfoView != null) {
            userInfoView.release();
        }
        // Cleared so the next onCreateView inflates a new layout and runs start-up again.
        rootView = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        LogUtil.debug("MiniFragment", "onResume");
        super.onResume();

        // Reports on every resume except while an automatic login will report through
        // LoginCallback.
        boolean autoLogin = autoLoginService != null
                && !AppUtils.isRestored(getContext());
        if (!autoLogin) {
            reportAppOpen();
        }

        Activity activity = getActivity();
        if (activity != null) {
            // The inner literal check is always true, so resuming in portrait always requests
            // sensor landscape.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!"portrait".equals("sensorLandscape")) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
        }
    }

    @Override
    public void onPause() {
        LogUtil.debug("MiniFragment", "onPause");
        super.onPause();
        if (userInfoView != null) {
            userInfoView.setActive(false);
        }
    }

    public final void reportAppOpen() {
        ActivityTracker.callbacks.onActivityCreated(getBaseActivity(), null);

        if (userInfoView != null) {
            userInfoView.refresh();
        }
        EnhanceModule.getReporter().report(ReportLevel.URGENT, "mini_open_app");
        // The login report is sent only while no account is logged in.
        if (!AccountPrefUtil.getInstance().isLoggedIn()) {
            EnhanceModule.getReporter().report(
                    ReportLevel.NORMAL, "mini_login");
        }
    }

    public static final BaseActivity baseActivityOf(MiniFragment fragment) {
        return fragment.getBaseActivity();
    }
}
