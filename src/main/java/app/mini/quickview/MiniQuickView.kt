/*
 * Shows a full-screen entry view with a login/start button, a speed-test progress panel, a version
 * label and two disclaimer texts, and keeps them in step with launcher status, account login,
 * event-bus messages and the view's own size. Construction inflates the layout and binds nine
 * required child views, throwing if any is missing. Attaching registers the instance with the
 * event bus, the launcher's listener list, the account service and its own layout-change listener;
 * detaching removes all four. refreshState enables the button, resets the full-speed download
 * flags and runs a one-time config and game-info sync. It then takes exactly one path chosen by
 * the fragmentLife flags: download check, login flow or start-button refresh.
 */
package app.mini.quickview

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.config.MicroConfigFailCallback
import app.config.MicroConfigRequest
import app.config.RemoteConfig
import app.config.UserRights
import app.config.storage.Prefs
import app.core.ServiceLocator
import app.core.api.AccountPrefUtil
import app.core.api.data.MiniGameInfo
import app.core.api.event.TopToastEvent
import app.core.api.service.AccountListener
import app.core.api.service.AccountService
import app.core.api.service.GameStateTracker
import app.core.api.service.MiniService
import app.display.CutOutUtil
import app.event.EventBus
import app.event.Subscribe
import app.log.LogUtil
import app.mini.quickview.databinding.MiniQuickViewBinding
import app.net.ApiUrl
import com.netease.android.cloud.push.data.ResponseTopToast
import com.netease.android.cloudgame.application.CGApp
import com.netease.android.cloudgame.config.MiniConfig
import com.netease.android.cloudgame.config.MiniV1SyncFromServerCallback
import com.netease.android.cloudgame.gaming.core.launcher.GameLauncher
import com.netease.android.cloudgame.gaming.core.launcher.GameLauncher.LauncherStatus
import com.netease.android.cloudgame.mini.MiniQuickViewClickListener
import com.netease.android.cloudgame.mini.MiniQuickViewDownloadCallback
import com.netease.android.cloudgame.mini.R
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.plugin.export.interfaces.ConfigKey
import com.netease.android.cloudgame.utils.DevicesUtils
import com.netease.android.cloudgame.utils.MiniUtils
import com.netease.android.cloudgame.utils.findActivity
import com.netease.android.cloudgame.utils.setClickListener
import com.netease.android.cloudgame.utils.setVisibleOrGone
import common.ext.dpToPx
import common.ext.registerListener
import common.ext.showToast
import gaming.core.event.GameStopEvent

/**
 * One instance is both the launcher status listener and the account listener, and it also watches
 * its own layout changes; the click on the login area goes through a MiniQuickViewClickListener
 * built with this instance.
 */
class MiniQuickView(context: Context) : FrameLayout(context, null, 0),
    GameLauncher.StatusListener, AccountListener, View.OnLayoutChangeListener {

    /**
     * Set once in init; because init throws whenever a view is missing, a constructed instance
     * always holds a binding, and the ?. guards below simply return early if it were null.
     */
    private var views: MiniQuickViewBinding? = null

    /**
     * Starts true so the first refreshState call sends the config and game-info requests; it is
     * cleared before they are sent, and nothing in this class sets it back.
     */
    private var configSyncPending = true

    /**
     * 0 matches neither the portrait nor the landscape constant, so the first onLayoutChange
     * always applies the orientation margins.
     */
    private var orientation = 0

    private val upgradeHelper = UpgradeHelper()

    /**
     * Shares upgradeHelper with this view; refreshState reads and clears its needDownloadCheck and
     * needLogin flags.
     */
    val fragmentLife = MiniQuickViewFragmentLife(upgradeHelper)

    /**
     * getIdentifier returns 0 when the package has no drawable with this name, so a positive id
     * means the resource exists.
     */
    private val padBgResId =
        CGApp.getAppResources().getIdentifier(
            "mini_pad_bg",
            "drawable", context.getPackageName()
        )
    private val isPadLayout = DevicesUtils.isPad() && padBgResId > 0

    init {

        // With a non-null root the inflater attaches the layout's children to this FrameLayout and
        // returns the root, so lookups below search this view.
        val view = LayoutInflater.from(context).inflate(R.layout.mini_quick_layout, this)
        // Each lookup sets id first, so the first null lookup drops out of the nested ifs with id
        // naming the missing view; the success path leaves through return@run and skips the throw.
        run {
            var id = R.id.bottom_disclaimer_text
            val bottomDisclaimerText: TextView? = view.findViewById(id)
            if (bottomDisclaimerText != null) {
                id = R.id.mini_bg
                val miniBg: ImageView? = view.findViewById(id)
                if (miniBg != null) {
                    id = R.id.mini_game_start
                    val miniGameStart: LinearLayout? = view.findViewById(id)
                    if (miniGameStart != null) {
                        id = R.id.mini_go_login
                        val miniGoLogin: FrameLayout? = view.findViewById(id)
                        if (miniGoLogin != null) {
                            id = R.id.mini_go_login_text
                            val miniGoLoginText: TextView? = view.findViewById(id)
                            if (miniGoLoginText != null) {
                                id = R.id.mini_start_desc
                                val miniStartDesc: TextView? = view.findViewById(id)
                                if (miniStartDesc != null) {
                                    id = R.id.mini_start_progress
                                    val miniStartProgress: ProgressBar? = view.findViewById(id)
                                    if (miniStartProgress != null) {
                                        id = R.id.mini_version
                                        val miniVersion: TextView? = view.findViewById(id)
                                        if (miniVersion != null) {
                                            id = R.id.top_disclaimer_text
                                            val topDisclaimerText: TextView? = view.findViewById(id)
                                            if (topDisclaimerText != null) {
                                                this.views =
                                                    MiniQuickViewBinding(
                                                        view,
                                                        bottomDisclaimerText,
                                                        miniBg,
                                                        miniGameStart,
                                                        miniGoLogin,
                                                        miniGoLoginText,
                                                        miniStartDesc,
                                                        miniStartProgress,
                                                        miniVersion,
                                                        topDisclaimerText
                                                    )

                                                miniGoLogin.setClickListener(
                                                    MiniQuickViewClickListener(
                                                        this
                                                    )
                                                )
                                                miniVersion.setText(CGApp.getAppConfig().versionName)
                                                // The login area stays disabled until refreshState
                                                // enables it.
                                                miniGoLogin.setEnabled(false)

                                                return@run
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // getResourceName gives the package:type/name form of the id for the exception
            // message.
            val missingId = view.getResources().getResourceName(id)
            throw NullPointerException("Missing required view with ID: $missingId")
        }
    }

    @Subscribe("onUpgrade")
    fun on(event: UpgradeEvent) {
        // The upgrade check needs an Activity; any other context ignores the event.
        val c = getContext() as? Activity
        if (c != null) {
            upgradeHelper.checkUpgrade(c, false)
        }
    }

    @Subscribe("logic top toast in game")
    fun on(info: ResponseTopToast) {
        // A toast is forwarded only when the message is non-empty, the duration is positive and
        // isToastInApp is set; TextUtils.isEmpty treats null as empty, so msg is non-null past
        // this check.
        if (!TextUtils.isEmpty(info.msg) && info.durationMs > 0 && info.isToastInApp) {
            // Three (businessType, businessExhaustedType) pairs are dropped once their tip flag is
            // set: (4,1) with the free-time flag, (4,3) with the daily flag, (3,2) with the VIP
            // flag; for example (4,1) passes while the free-time flag is still false.
            if ((UserRights.instance.isFreeTimeTipShown() && info.businessType == 4 && info.businessExhaustedType == 1) ||
                (UserRights.instance.isDailyTimeTipShown() && info.businessType == 4 && info.businessExhaustedType == 3) ||
                (UserRights.instance.isVipTimeTipShown() && info.businessType == 3 && info.businessExhaustedType == 2)
            ) {
                return
            }
            EventBus.instance.post(TopToastEvent(info.msg!!, info.durationMs))

            return
        }
    }

    @Subscribe("onRequestDequeue")
    fun on(event: GameStopEvent) {
        // A GameStopEvent brings the start button back, subject to the attach and in-game checks
        // in updateStartButton.
        updateStartButton(true)
    }

    override fun onLogin(userId: String) {
        // Each login triggers a new sync of the v1 config for the "mini" key.
        MiniConfig.v1Config.syncFromServer("mini", null)
    }

    /**
     * Order matters: the button is enabled and download flags reset first, then the one-time sync,
     * then a single branch, and GameStateTracker.refresh runs last on every path.
     */
    fun refreshState() {
        views?.miniGoLogin?.setEnabled(true)

        // Full-speed download mode and its tip are reset in memory and in prefs on every call, not
        // only on the first.
        MiniConfig.fullSpeedDownloadEnabled = false

        Prefs.putBoolean("has_show_full_speed_download_tip", false)
        Prefs.putBoolean("has_enter_full_speed_download_mode", false)

        // Runs at most once per instance, because the flag is cleared before the requests go out
        // whatever their outcome.
        if (configSyncPending) {
            configSyncPending = false
            LogUtil.info("MiniQuickView", "last sync config fail, sync again.")
            val syncCallback = MiniConfigSyncCallback
            // The micro-config request carries game_id, app_channel and app_key; the success and
            // failure callbacks wrap the same syncCallback object.
            val request: SimpleHttp.Request = MicroConfigRequest(ApiUrl.build("/api/v1/micro_configs"))
            request.params.put(
                "game_id",
                ServiceLocator.get(MiniService::class.java).getConfig(ConfigKey.GAME_ID)
            )
            request.params.put(
                "app_channel",
                ServiceLocator.get(MiniService::class.java).getConfig(ConfigKey.APP_CHANNEL)
            )
            request.params.put("app_key", MiniUtils.getAppKey())
            request.successCallback = MiniV1SyncFromServerCallback("mini", syncCallback)
            request.failCallback = MicroConfigFailCallback(syncCallback)
            SimpleHttp.dispatcher.enqueue(request)
            // Plain fetches load the named keys; fetchMatching fetches a key for a device value
            // such as the model or CPU.
            RemoteConfig.instance.fetch("customize_non_op_time")
            RemoteConfig.instance.fetch("customize_non_op_notice_time")
            RemoteConfig.instance.fetch("toast_msg")
            RemoteConfig.instance.fetch("gaming_rtc_android")
            RemoteConfig.instance.fetchMatching(
                "apk_decoder_model_override",
                Build.MODEL
            )
            RemoteConfig.instance.fetchMatching(
                "apk_decoder_cpu_override",
                DevicesUtils.getCpu(CGApp.getApplicationContext())
            )
            RemoteConfig.instance.fetchMatching(
                "apk_camera_size_model",
                Build.MODEL,
                true
            )
            // Game info is requested with the same game id, channel and app key, with callbacks
            // built around this view.
            SimpleHttp.api().requestGameInfo(
                MiniGameInfo::class.java,
                ServiceLocator.get(MiniService::class.java).getConfig(
                    ConfigKey.GAME_ID
                ), ServiceLocator.get(MiniService::class.java).getConfig(
                    ConfigKey.APP_CHANNEL
                ), MiniUtils.getAppKey(),
                GameInfoSuccessCallback(this),
                GameInfoFailCallback(this)
            )

        }
        // The download check takes priority over the login flow; each flag is cleared before
        // acting so a repeated call does not repeat the work, and a non-Activity context clears
        // the flag without sending the request.
        if (fragmentLife.needDownloadCheck) {
            fragmentLife.needDownloadCheck = false
            val c = getContext()
            if (c is Activity) {
                val downloadCallback = MiniQuickViewDownloadCallback(this)
                SimpleHttp.api()
                    .requestLaunchInfo(
                        MiniGameInfo::class.java,
                        ServiceLocator.get(MiniService::class.java)
                            .getConfig(ConfigKey.GAME_ID),
                        ServiceLocator.get(MiniService::class.java)
                            .getConfig(ConfigKey.APP_CHANNEL),
                        MiniUtils.getAppKey(),
                        LaunchCheckSuccessCallback(
                            c,
                            downloadCallback
                        ),
                        LaunchCheckFailCallback(
                            downloadCallback
                        )
                    )
            }
        } else if (fragmentLife.needLogin) {
            fragmentLife.needLogin = false
            val account = AccountPrefUtil.getInstance()
            // A logged-in user has state and info refreshed first; startLoginFlow runs whether or
            // not the user is logged in.
            if (account.isLogin()) {
                ServiceLocator.get(MiniService::class.java).syncUserState()
                ServiceLocator.get(AccountService::class.java).refreshUserInfo()
            }
            startLoginFlow()
        } else {
            // While the speed-test panel is visible the start button is left alone.
            if (views?.miniGameStart?.getVisibility() != View.VISIBLE) {
                updateStartButton(true)
            }
        }
        GameStateTracker.refresh()
    }

    override fun onFragmentStart() {

    }

    override fun onFragmentStop() {

    }


    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Orientation comes from this view's bounds, not the configuration: a 1080x1920 frame
        // gives 1920 > 1080, portrait; a square frame counts as landscape.
        val orientation = if (bottom - top > right - left) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
        // Margins are recomputed only when the derived orientation flips, not on every layout
        // pass.
        if (this.orientation != orientation) {
            this.orientation = orientation
            applyOrientationLayout(orientation)
        }
    }

    /**
     * Positions the top disclaimer below a cutout and sizes the bottom disclaimer for the given
     * orientation.
     */
    private fun applyOrientationLayout(orientation: Int) {
        val portrait: Boolean = (orientation == Configuration.ORIENTATION_PORTRAIT)

        val binding = views ?: return
        val topDisclaimer: View = binding.topDisclaimerText
        val margin = topDisclaimer.getLayoutParams() as ViewGroup.MarginLayoutParams
        val activity = getContext().findActivity()
        if (activity != null) {
            // Begins with the cutout height and zeroes it in landscape or when the visible frame
            // does not reach the physical top edge.
            var topMargin = CutOutUtil.getCutOutHeight(activity)
            if (portrait) {
                val display: Display? = getDisplay()
                // keep the cutout height only when the visible frame reaches the device's top edge
                val hasCutOut = if (display != null) {
                    val rotation = display.getRotation()
                    val rect = Rect()
                    getWindowVisibleDisplayFrame(rect)
                    val point = Point()
                    display.getRealSize(point)
                    LogUtil.info(
                        "CutOutUtil",
                        "rotation: $rotation, decor rect: $rect, decor size: $point"
                    )
                    // Top edge per rotation: ROTATION_0 needs frame top 0, ROTATION_90 needs frame
                    // left 0, ROTATION_270 needs frame right equal to the real width; ROTATION_180
                    // is treated as having no cutout.
                    when (rotation) {
                        Surface.ROTATION_0 -> rect.top == 0
                        Surface.ROTATION_90 -> rect.left == 0
                        Surface.ROTATION_270 -> rect.right == point.x
                        else -> false
                    }
                } else {
                    false
                }
                if (!hasCutOut) {
                    topMargin = 0
                }
            } else {
                topMargin = 0
            }
            margin.topMargin = topMargin
        }
        // Applied even without an Activity, in which case the margin is left unchanged.
        topDisclaimer.setLayoutParams(margin)

        val disclaimer: View = binding.bottomDisclaimerText
        val discMargin = disclaimer.getLayoutParams() as ViewGroup.MarginLayoutParams
        // Landscape uses 90dp side margins and 78% of the screen width, e.g. 2400px gives (2400 *
        // 0.78).toInt() = 1872px; portrait uses zero margins and the full width.
        discMargin.leftMargin = if (portrait) 0 else dpToPx(90)
        discMargin.rightMargin = if (portrait) 0 else dpToPx(90)
        discMargin.width = if (portrait) getContext().getResources().getDisplayMetrics().widthPixels else  (getContext().getResources().getDisplayMetrics().widthPixels * 0.78).toInt()

        disclaimer.setLayoutParams(discMargin)
    }

    private fun startLoginFlow() {
        // Login needs an Activity context; with any other context the call does nothing.
        val c = getContext() as? Activity
        if (c != null) {
            val checker = MiniQuickViewDownloadChecker(c)
            ServiceLocator.get(MiniService::class.java)
                .startLogin(
                    c,
                    MiniLoginHelper.StartCallback(
                        checker
                    )
                )
        }
    }

    /**
     * Registration happens here and not in the constructor, so a detached view receives no events;
     * the initial layout uses the configuration orientation, but the orientation field is not set
     * here.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.instance.register(this)
        applyOrientationLayout(getContext().getResources().getConfiguration().orientation)
        addOnLayoutChangeListener(this)
        (GameLauncher.instance as GameLauncher.Impl).listeners.add(this)
        ServiceLocator.get(AccountService::class.java)
            .registerListener(this)
    }

    /**
     * Removes exactly the four registrations made on attach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.instance.unregister(this)
        removeOnLayoutChangeListener(this)
        (GameLauncher.instance as GameLauncher.Impl).listeners.remove(this)
        ServiceLocator.get(AccountService::class.java)
            .removeListener(this)
    }

    /**
     * Failure handling runs even when detached; only the progress UI below requires attachment.
     */
    override fun onLauncherStatus(
        status: LauncherStatus,
        percent: Int,
        result: GameLauncher.LaunchResult?
    ) {
        // Only FAIL results that are not queuing are handled; a null result produces no message.
        if (status == LauncherStatus.FAIL) {
            if (result != null && result.status != LauncherStatus.QUEUING) {
                // For code 1208 the button refresh is wrapped in ShowStartRunnable, which also
                // syncs user state and info.
                if (result.code == 1208) {
                    val showStartRunnable =
                        ShowStartRunnable(
                            result,
                            this
                        )
                    // With a callbackHolder the runnable is deferred until the launcher invokes
                    // the callback; without one it runs immediately.
                    val holder = result.callbackHolder
                    if (holder != null) {
                        holder.callback = RunCallback(showStartRunnable)
                    } else {
                        showStartRunnable.run()
                    }
                } else if (result.code == GameLauncher.CODE_RETRY) {
                    // CODE_RETRY re-shows the button and toasts the message without an emptiness
                    // check, unlike the default branch.
                    updateStartButton(
                        true
                    )
                    showToast(result.message)
                } else {
                    if (!TextUtils.isEmpty(result.message)) {
                        showToast(result.message)
                    }
                }
            }
        }

        if (!ViewCompat.isAttachedToWindow(this)) {
            return
        }
        // These four statuses count as speed testing: the panel is shown and the button hidden;
        // any other status hides the panel without restoring the button.
        val speedTesting = (status == LauncherStatus.PENDING || status == LauncherStatus.BANDWIDTH_DETECTING || status == LauncherStatus.LATENCY_DETECTING || status == LauncherStatus.PENDING_TICKET)
        if (speedTesting) {
            updateStartButton(
                false
            )
        }
        views?.miniGameStart?.setVisibility(if (speedTesting) View.VISIBLE else View.GONE)
        // Text and progress are set on every call, even while the panel is hidden.
        views?.miniStartDesc?.setText(R.string.gaming_speed_testing)
        views?.miniStartProgress?.setProgress(percent)
    }

    /**
     * Skips updates when the text is detached or a game is running; hiding uses INVISIBLE so the
     * text keeps its layout space.
     */
    private fun updateStartButton(visible: Boolean) {
        val loginText = views?.miniGoLoginText ?: return
        if (!ViewCompat.isAttachedToWindow(loginText)) {
            return
        }
        if (ServiceLocator.get(MiniService::class.java).isInGame()) {
            return
        }
        loginText.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
        if (visible) {
            val account = AccountPrefUtil.getInstance()
            // The label depends on login state at the moment it is shown, not when the account
            // changes.
            loginText.setText(
                if (account.isLogin()) R.string.mini_click_to_start else R.string.mini_click_to_login)
        }
    }

    /**
     * Bundles a launch result with the view so the button refresh can run later through
     * RunCallback or immediately.
     */
    class ShowStartRunnable(
        private val info: GameLauncher.LaunchResult,
        private val quickView: MiniQuickView
    ) : Runnable {

        override fun run() {
            // The user refresh depends on code 1208; in this class the runnable is only built for
            // that code, and the button is shown either way.
            if (info.code == 1208) {
                ServiceLocator.get(MiniService::class.java)
                    .syncUserState()
                ServiceLocator.get(AccountService::class.java)
                    .refreshUserInfo()
            }
            setStartButtonVisible(quickView, true)
        }
    }

    /**
     * Adapts a Runnable to GameLauncher.Callback so a holder can trigger it later.
     */
    class RunCallback (private val runnable: Runnable) : GameLauncher.Callback {
        override fun onCallback() {
            runnable.run()
        }
    }

    /**
     * Static entry points let helper classes that hold a MiniQuickView reach its private members.
     */
    companion object {

        @JvmStatic
        fun runStartFlow(quickView: MiniQuickView) {
            quickView.startLoginFlow()
        }

        @JvmStatic
        fun setStartButtonVisible(quickView: MiniQuickView, visible: Boolean) {
            quickView.updateStartButton(visible)
        }

        @JvmStatic
        fun updateDisclaimer(quickView: MiniQuickView, info: MiniGameInfo) {
            Log.d("UserInfoView", "updateDisclaimer: ")
            // A null or empty disclaimer hides its TextView and clears the text.
            val showTop = !info.topDisclaimer.isNullOrEmpty()
            val showBottom = !info.bottomDisclaimer.isNullOrEmpty()
            val binding = quickView.views ?: return
            binding.topDisclaimerText.setVisibleOrGone(showTop)
            binding.topDisclaimerText.text = if (showTop) {
                // The builder starts empty, so start is 0 and the bold span covers the whole
                // appended disclaimer.
                val ssb = SpannableStringBuilder()
                val span = StyleSpan(android.graphics.Typeface.BOLD)
                val start = ssb.length
                ssb.append(info.topDisclaimer)
                ssb.setSpan(
                    span,
                    start,
                    ssb.length,
                    android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                ssb
            } else {
                ""
            }
            binding.bottomDisclaimerText.setVisibleOrGone(showBottom)
            binding.bottomDisclaimerText.text = if (showBottom) {
                val ssb = SpannableStringBuilder()
                val span = StyleSpan(android.graphics.Typeface.BOLD)
                val start = ssb.length
                ssb.append(info.bottomDisclaimer)
                ssb.setSpan(
                    span,
                    start,
                    ssb.length,
                    android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                ssb
            } else {
                ""
            }
            val startButton: View = binding.miniGoLoginText
            val layoutParams =
                startButton.getLayoutParams() as ViewGroup.MarginLayoutParams
            // The button sits 75dp above the bottom when the bottom disclaimer is shown and 32dp
            // otherwise, so the two do not overlap.
            layoutParams.bottomMargin =
                (if (showBottom)
                    dpToPx(75)
                else
                    dpToPx(32)
                )
            startButton.setLayoutParams(layoutParams)
        }
    }
}
