/*
 * Shows the account panel of the mini cloud-game screen. It covers the login button, the account
 * with its VIP, free-time and pay-time figures, the disclaimers, announcements, the upgrade
 * indicator, the multi-boxing entry and lite-video save progress. Attaching registers the view
 * with the user-info LiveData, the account service, the event bus and the game launcher, and
 * detaching removes each of them. fetchData starts the network and config loads, and their
 * callbacks feed updateUserInfo, updateMicro and updateDisclaimer. The gaming flag hides the user
 * panels from the start tap until the launcher leaves its waiting states. The first-login and
 * daily-login flags set at login are used up by checkFreeTimeToast once the micro config has
 * loaded.
 */
package com.netease.android.cloudgame.mini

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Observer
import com.netease.android.cloud.push.data.ResponseTopToast
import com.netease.android.cloudgame.application.CGApp
import com.netease.android.cloudgame.config.MiniConfig
import com.netease.android.cloudgame.config.MiniV1ConfigSync
import com.netease.android.cloudgame.enhance.analysis.ReportLevel
import com.netease.android.cloudgame.gaming.core.launcher.GameLauncher
import com.netease.android.cloudgame.mini.view.dialog.MiniMultiBoxInfoDialog
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse
import com.netease.android.cloudgame.plugin.export.interfaces.ConfigKey
import com.netease.android.cloudgame.utils.DevicesUtils
import com.netease.android.cloudgame.utils.MiniUtils
import com.netease.android.cloudgame.utils.findActivity
import com.netease.android.cloudgame.utils.formatRes
import com.netease.android.cloudgame.utils.formatText
import com.netease.android.cloudgame.utils.getActivity
import com.netease.android.cloudgame.utils.getStringRes
import com.netease.android.cloudgame.utils.onClick
import com.netease.android.cloudgame.utils.parseLong
import com.netease.android.cloudgame.utils.setGone
import com.netease.android.cloudgame.utils.setShown
import com.netease.android.cloudgame.utils.setTouchArea
import com.netease.android.cloudgame.utils.setVisible
import com.netease.android.cloudgame.utils.showDialog
import com.netease.android.cloudgame.utils.showFragment
import com.netease.android.cloudgame.tools.R as ToolsR
import cloud.gaming.client.core.account.multibox.MultiBoxUserStore
import cloud.gaming.client.core.bus.EventBusProvider
import app.event.Subscribe
import cloud.gaming.client.core.device.CutOutUtil
import cloud.gaming.client.core.device.MultiWindowUtil
import cloud.gaming.client.core.image.ImageLoaderImpl
import cloud.gaming.client.core.image.ImageLoaders
import cloud.gaming.client.core.log.Logger
import cloud.gaming.client.core.mini.AnnouncementDismissCallback
import cloud.gaming.client.core.mini.AnnouncementErrorCallback
import cloud.gaming.client.core.mini.AnnouncementRequest
import cloud.gaming.client.core.mini.LogoutCallback
import cloud.gaming.client.core.mini.LogoutConfirmListener
import cloud.gaming.client.core.mini.MicroUserInfoCallback
import cloud.gaming.client.core.mini.SimpleDialogFragment
import cloud.gaming.client.core.mini.UpgradeChecker
import cloud.gaming.client.core.mini.UpgradeEvent
import cloud.gaming.client.core.mini.UserInfoObserver
import cloud.gaming.client.core.mini.databinding.MiniUserInfoBinding
import cloud.gaming.client.core.net.ApiUrl
import cloud.gaming.client.core.plugin.ServiceLocator
import cloud.gaming.client.core.plugin.export.AccountPrefUtil
import cloud.gaming.client.core.plugin.export.data.MicroConfigResponse
import cloud.gaming.client.core.plugin.export.data.MicroInfoResponse
import cloud.gaming.client.core.plugin.export.event.LiteVideoSaveEvent
import cloud.gaming.client.core.plugin.export.event.RestartGameEvent
import cloud.gaming.client.core.plugin.export.event.TopToastEvent
import cloud.gaming.client.core.plugin.export.service.AccountDataService
import cloud.gaming.client.core.plugin.export.service.AccountObserver
import cloud.gaming.client.core.plugin.export.service.AccountService
import cloud.gaming.client.core.plugin.export.service.ConfigService
import cloud.gaming.client.core.plugin.export.service.MiniGameService
import cloud.gaming.client.core.plugin.export.service.MiniSession
import cloud.gaming.client.core.plugin.export.service.PayService
import cloud.gaming.client.core.report.Reporters
import cloud.gaming.client.core.setting.AppPrefs
import cloud.gaming.client.core.setting.MicroConfigFailureCallback
import cloud.gaming.client.core.setting.MicroConfigRequest
import cloud.gaming.client.core.setting.MiniConfigStore
import cloud.gaming.client.core.setting.MiniPrefs
import cloud.gaming.client.core.setting.RemoteConfigLoader
import cloud.gaming.client.core.util.SimpleCallback
import cloud.gaming.client.core.util.TimeUtil
import java.net.URLEncoder
import java.util.Date
import base.ui.common.view.util.dpToPx

/**
 * Panel that listens to account login and logout, launcher status and layout changes. Every render
 * path checks that the view is attached, because network callbacks can arrive after the view has
 * been detached.
 */
class UserInfoView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs, 0),
    AccountObserver,
    GameLauncher.LauncherListener,
    View.OnLayoutChangeListener {

    /**
     * True from the first lite-video event that reports saving until an event reports it has
     * stopped. While it is true, later progress events update the text but do not re-show a layout
     * the user has closed.
     */
    var liteVideoSaving = false

    /**
     * Set on the first login of a user on this device. It is cleared by checkFreeTimeToast after
     * the new-user toast decision, or early when the account is older than a week.
     */
    private var firstLoginPending = false
    /**
     * Set when the stored last-login date for the user differs from today. It is cleared once the
     * daily-award toast decision has been made.
     */
    private var dailyLoginPending = false

    private var viewHolder: MiniUserInfoBinding? = null
    /**
     * Last orientation derived from this view's own size. It starts at 0, which matches neither
     * orientation constant, so the first layout change always applies margins.
     */
    private var orientation = 0

    /**
     * Created lazily and then reused, so cancelAutoRecover can remove exactly the instance that
     * was posted.
     */
    private var autoRecoverTask: Runnable? = null
    /**
     * While true, updateUserInfo hides the login button and both user layouts whatever the login
     * state is.
     */
    private var gaming = false

    /**
     * Last user info that was rendered. It stays null while logged out or after a failed fetch,
     * and the start button and updateMicro read it back.
     */
    private var userInfo: UserInfoResponse? = null
    private val upgradeChecker = UpgradeChecker()

    var active = true
        set(value) { field = value; viewHolder?.miniStartGame?.isEnabled = value }

    /**
     * getIdentifier returns 0 when no such drawable is packaged, which is why usePadBg also
     * requires a positive id.
     */
    private val padBgResId = CGApp.getAppResources().getIdentifier(
        "mini_pad_bg",
        "drawable",
        context.packageName
    )
    private val usePadBg = DevicesUtils.isPad() && padBgResId > 0
    @JvmField val hasCustomBg = usePadBg
    @JvmField val customBgRes = padBgResId

    /**
     * Added in onAttachedToWindow and removed in onDetachedFromWindow, so the same instance must
     * be used for both calls.
     */
    private val userInfoObserver: Observer<UserInfoResponse> = UserInfoObserver(this)

    /**
     * Passed to the logout confirm listener each time the logout dialog is built.
     */
    private val logoutCallback = LogoutCallback(this)

    init {
        // Inflating with this view as the root attaches the layout directly, and bind then
        // resolves the child views from it.
        val view = LayoutInflater.from(context).inflate(R.layout.mini_user_info, this)
        viewHolder = MiniUserInfoBinding.bind(view)

        viewHolder?.miniStartGame?.onClick {
            // gaming is set before re-rendering, so the panels are already hidden when the game
            // detail launch starts.
            gaming = true
            updateUserInfo(userInfo)
            openGameDetail()
        }
        viewHolder?.miniGetPlayTime?.onClick { getGamingTime() }
        viewHolder?.miniLogout?.onClick { showLogoutDialog() }
        viewHolder?.miniGoLogin?.onClick {
            ServiceLocator.getService(MiniGameService::class.java)
                .login(context as Activity, "ymjh_mini_1", "mobile")
        }
        viewHolder?.miniVersion?.text = CGApp.getAppInfo().versionName
        // The manual check passes true, while the automatic checks at login and refresh pass false
        // and only toggle the indicator's visibility.
        viewHolder?.miniCheckUpgrade?.onClick { upgradeChecker.check(getActivity(this), true) }
        viewHolder?.miniAnno?.onClick { showAnnouncementDialog(false) }
        viewHolder?.miniLiteVideoClose?.onClick { viewHolder?.miniLiteVideoLayout?.visibility = View.GONE }
        viewHolder?.miniUserinfo?.onClick { }
        viewHolder?.miniFlagVipLayout?.onClick { getGamingTime() }
        viewHolder?.miniFlagNonVipLayout?.onClick { getGamingTime() }
        // The start button stays disabled until refresh() enables it.
        viewHolder?.miniStartGame?.isEnabled = false
        viewHolder?.miniUserInfoMultiBoxingGuideLayout?.onClick { showMultiBoxInfoDialog() }
        viewHolder?.miniMultiBoxing?.onClick { showMultiBoxInfoDialog() }
    }
    @JvmField val binding: MiniUserInfoBinding? = viewHolder

    /**
     * Reads the per-user flags from MiniPrefs. The keys are suffixed with userId, so every account
     * on the device keeps its own first-login and last-login-date records.
     */
    override fun onAccountLogin(userId: String) {
        Logger.infoWithArgs("UserInfoView", "accountLogin", userId)

        // The default true makes a user with no stored record count as a first login. The stored
        // false is written right away, so the pending flag is raised only once per user on this
        // device.
        firstLogin = MiniPrefs.prefs.getBoolean("SP_MINI_FIRST_LOGIN$userId", true)

        lastLoginDate = MiniPrefs.prefs.getString("SP_MINI_LAST_LOGIN_DATE$userId", "") ?: ""
        if (firstLogin) {
            MiniPrefs.putBoolean("SP_MINI_FIRST_LOGIN$userId", false)
            firstLoginPending = true
            firstLogin = false
        }
        // The callback shows the upgrade indicator only when an upgrade is found.
        upgradeChecker.check(getActivity(this), false) { hasUpgrade ->
            viewHolder?.miniCheckUpgrade?.setVisible(hasUpgrade)
        }

        val date = Date(System.currentTimeMillis())
        // Access to the shared formatter is serialised, because other threads may format dates
        // with the same instance.
        val todayDate = synchronized(TimeUtil.dayFormat.dateFormat) {
            TimeUtil.dayFormat.dateFormat.format(date)
        }
        // For example, a stored date equal to today's formatted string means the user was already
        // greeted today. A stored empty string never matches, so a first login also raises the
        // daily flag.
        if (lastLoginDate == todayDate) {
            Logger.info("UserInfoView", "have login today, today's date: $todayDate")
        } else {
            Logger.info("UserInfoView", "haven't login today, today's date: $todayDate, lastLoginDate: $lastLoginDate")
            // Today's date is saved before any toast is decided, so the day counts as greeted even
            // if the later config request fails.
            val editor = MiniPrefs.prefs.edit()
            editor.putString("SP_MINI_LAST_LOGIN_DATE$userId", todayDate)
            editor.apply()
            dailyLoginPending = true
        }

        // Runs the loads for the newly logged-in user. The pending flags set above are acted on
        // only when updateUserInfo reaches checkFreeTimeToast.
        fetchData()
    }

    /**
     * Clears announcementChecked so the next login can auto-show the announcement dialog again.
     * Rendering null brings back the login button.
     */
    override fun onAccountLogout() {
        announcementChecked = false
        Logger.info("UserInfoView", "accountLogout")

        updateUserInfo(null)
        // Hides the indicator that the login-time upgrade check may have shown.
        viewHolder?.miniCheckUpgrade?.setGone()

        EventBusProvider.bus
            .post(TopToastEvent("", Int.MAX_VALUE, show = false))

        EventBusProvider.bus
            .post(TopToastEvent("", show = false))
    }

    /**
     * The registrations here mirror those in onDetachedFromWindow one for one, so a detached view
     * receives no account, bus or launcher callbacks.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ServiceLocator.getNamedService("account", AccountDataService::class.java)
            .getUserInfoHolder().userInfo
            .observeForever(userInfoObserver)

        ServiceLocator.getService(AccountService::class.java).addAccountObserver(this)

        EventBusProvider.bus.register(this)
        (GameLauncher.instance as GameLauncher.LauncherImpl).listeners.add(this)

        // Applies margins from the configuration before the first layout. Later changes come from
        // onLayoutChange, which uses the view's real size instead.
        updateOrientation(context.resources.configuration.orientation)
        addOnLayoutChangeListener(this)
    }

    /**
     * Unregisters everything before calling super, and drops the upgrade callback and dialog so
     * neither outlives the view.
     */
    override fun onDetachedFromWindow() {
        EventBusProvider.bus.unregister(this)
        removeOnLayoutChangeListener(this)
        upgradeChecker.callback = null
        upgradeChecker.dialog?.dismiss()
        upgradeChecker.dialog = null
        ServiceLocator.getNamedService("account", AccountDataService::class.java)
            .getUserInfoHolder().userInfo
            .removeObserver(userInfoObserver)

        ServiceLocator.getService(AccountService::class.java).removeAccountObserver(this)

        (GameLauncher.instance as GameLauncher.LauncherImpl).listeners.remove(this)

        super.onDetachedFromWindow()
    }

    /**
     * Derives the orientation from this view's bounds rather than the configuration, so a window
     * in split screen is judged by its own shape.
     */
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // For example, a 1080 x 2000 px view is portrait. A square view counts as landscape,
        // because its height is not greater than its width.
        val newOrientation = if (bottom - top > right - left) {
            Configuration.ORIENTATION_PORTRAIT
        } else {
            Configuration.ORIENTATION_LANDSCAPE
        }
        // Margins are recomputed only on an actual change, not on every layout pass.
        if (orientation != newOrientation) {
            orientation = newOrientation
            updateOrientation(orientation)
        }
    }

    /**
     * Reports the quit action and then asks for confirmation. The dialog is shown only when the
     * context is an AppCompatActivity and a transaction can be started; otherwise nothing appears.
     */
    private fun showLogoutDialog() {
        Reporters.getReporter().report(ReportLevel.NORMAL, "mini_quit_account")
        val title = getStringRes(R.string.app_logout_double_check)
        val cancel = getStringRes(R.string.app_logout_cancel)
        val confirm = getStringRes(R.string.app_logout_sure)
        val confirmListener = LogoutConfirmListener(context, logoutCallback)
        val activity = context as? AppCompatActivity
        if (activity != null) {
            val transaction = SimpleDialogFragment.beginTransaction(activity)
            if (transaction != null) {
                val dialog = SimpleDialogFragment.newInstance(
                    SimpleDialogFragment.Params(R.layout.mini_simple_dialog, title, cancelText = cancel, confirmText = confirm),
                    confirmListener
                )
                // Uses the same tag as the retry dialog in fetchData.
                dialog.showDialog(transaction, "MPayDialogFragment")
            }
        }
    }

    /**
     * autoPopup is true when the announcement request succeeded after login, and false when the
     * user taps the announcement button. The flag goes both to the dialog arguments and to the
     * dismiss callback.
     */
    private fun showAnnouncementDialog(autoPopup: Boolean) {
        val activity = context as? AppCompatActivity
        if (activity != null) {
            val dialog = AnnouncementDialog()
            dialog.onDismissListener = AnnouncementDismissCallback(this, autoPopup)
            val bundle = Bundle()
            bundle.putBoolean("SHOW_POPUP", autoPopup)
            dialog.arguments = bundle
            dialog.showFragment(activity.supportFragmentManager, AnnouncementDialog::class.java.name)
        }
    }

    /**
     * Shown for either the guide layout or the multi-boxing button, and only from an
     * AppCompatActivity.
     */
    private fun showMultiBoxInfoDialog() {
        val activity = context as? AppCompatActivity
        if (activity != null) {
            MiniMultiBoxInfoDialog(activity).show()
        }
    }

    /**
     * Called on login, on the retry button, on refresh, after the gaming-time purchase flow and on
     * in-game toasts of business type 2. Logged-in users also get user info, micro info,
     * MiniConfig and the device-specific remote configs. The micro config requests and the shared
     * remote configs run in both cases.
     */
    fun fetchData() {
        Logger.debug("UserInfoView", "fetch")

        // 用户信息
        if (AccountPrefUtil.getInstance().isLoggedIn()) {
            // A success renders the fetched info. A failure renders null, so the login button
            // shows, and offers a retry dialog whose button calls fetchData again.
            ServiceLocator.getService(AccountService::class.java).fetchUserInfo(
                SimpleHttp.Callback<UserInfoResponse> { info -> updateUserInfo(info) },
                SimpleHttp.FailureCallback { _, _ ->
                    updateUserInfo()
                    val title = getStringRes(R.string.mini_network_error)
                    val retry = getStringRes(R.string.mini_click_to_retry)
                    val retryListener = View.OnClickListener { fetchData() }
                    val activity = context as? AppCompatActivity
                    if (activity != null) {
                        val transaction = SimpleDialogFragment.beginTransaction(activity)
                        if (transaction != null) {
                            val dialog = SimpleDialogFragment.newInstance(
                                SimpleDialogFragment.Params(R.layout.mini_error_dialog, title, confirmText = retry),
                                retryListener
                            )
                            dialog.showDialog(transaction, "MPayDialogFragment")
                        }
                    }
                })
            // Micro info failures are ignored, so the help icons keep whatever state they had.
            SimpleHttp
                .api()
                .getMicroInfo(MicroInfoResponse::class.java,
                    ServiceLocator.getService(ConfigService::class.java)
                        .getConfig(ConfigKey.GAME_ID),
                    ServiceLocator.getService(ConfigService::class.java)
                        .getConfig(ConfigKey.APP_CHANNEL),
                    SimpleHttp.Callback<MicroInfoResponse> { microInfo -> updateMicro(microInfo) },
                    SimpleHttp.FailureCallback { _, _ -> })
            // The play-time entry's visibility is set only after MiniConfig finishes fetching.
            MiniConfig.instance.fetch("mini", Runnable {
                viewHolder?.miniGetPlayTime?.visibility =
                    if (MiniConfig.instance.isPlayTimeEntryEnabled()) View.VISIBLE else View.GONE
            })

            // The model and CPU of this device select the device-specific decoder and camera
            // overrides.
            RemoteConfigLoader.loadForDevice("apk_decoder_model_override", Build.MODEL)
            RemoteConfigLoader.loadForDevice("apk_decoder_cpu_override", DevicesUtils.getCpu(CGApp.getApplicationContext()))

            RemoteConfigLoader.loadForDevice("apk_camera_size_model", Build.MODEL, true)
        } else {
            updateUserInfo(null)
        }

        // This config sync runs with no follow-up. The sync that triggers the free-time toast is
        // sent from updateUserInfo, guarded by microConfigRequested.
        val cb = Runnable { }
        val request = MicroConfigRequest(ApiUrl.format("/api/v1/micro_configs"))
        request.queryParams["game_id"] = ServiceLocator.getService(ConfigService::class.java)
            .getConfig(ConfigKey.GAME_ID)
        request.queryParams["app_channel"] = ServiceLocator.getService(ConfigService::class.java)
            .getConfig(ConfigKey.APP_CHANNEL)
        request.queryParams["app_key"] = MiniUtils.getAppKey()
        request.onSuccess = MiniV1ConfigSync("mini", cb)
        request.onFailure = MicroConfigFailureCallback(cb)
        SimpleHttp.queue.enqueue(request)

        RemoteConfigLoader.load("customize_non_op_time")
        RemoteConfigLoader.load("customize_non_op_notice_time")

        RemoteConfigLoader.load("toast_msg")
        RemoteConfigLoader.load("va_v2_patch")
        RemoteConfigLoader.load("gaming_rtc_android")
        SimpleHttp
            .api()
            .getMicroConfig(MicroConfigResponse::class.java,
                ServiceLocator.getService(ConfigService::class.java)
                    .getConfig(ConfigKey.GAME_ID),
                ServiceLocator.getService(ConfigService::class.java)
                    .getConfig(ConfigKey.APP_CHANNEL),
                MiniUtils.getAppKey(),
                SimpleHttp.Callback<MicroConfigResponse> { config ->
                    val hasBg = if (DevicesUtils.isPad()) config.hasPadBg() else config.hasPhoneBg()
                    if (hasBg) {
                        val bgUrl = if (DevicesUtils.isPad()) config.padBg!! else config.phoneBg!!
                        viewHolder?.miniBg?.let { bg ->
                            val placeholder = if (usePadBg) padBgResId else R.drawable.mini_bg
                            (ImageLoaders.loader as ImageLoaderImpl).load(bg.context, bg, bgUrl, placeholder)
                        }
                    }
                    // An account reset is always done when requested, but a new sync is started
                    // only for a logged-in user.
                    if (config.needSyncAccount) {
                        ServiceLocator.getService(MiniGameService::class.java).resetAccount()
                        if (AccountPrefUtil.getInstance().isLoggedIn()) {
                            ServiceLocator.getService(MiniGameService::class.java).syncAccount()
                        }
                    }
                    // A logged-out user is sent to login automatically every time this config
                    // arrives, if an activity can be found.
                    if (!AccountPrefUtil.getInstance().isLoggedIn()) {
                        val activity = getActivity(this)
                        if (activity != null) {
                            ServiceLocator.getService(MiniGameService::class.java)
                                .login(activity, "ymjh_mini_1", "mobile")
                        }
                    }
                    updateDisclaimer(config)
                },
                SimpleHttp.FailureCallback { _, _ -> })
    }

    /**
     * Shows each disclaimer only when its text is non-empty and makes the whole text bold. The
     * login text and upgrade indicator are lifted above a bottom disclaimer.
     */
    private fun updateDisclaimer(config: MicroConfigResponse) {
        Log.d("UserInfoView", "updateDisclaimer: ")
        val hasTop = !config.topDisclaimer.isNullOrEmpty()
        val hasBottom = !config.bottomDisclaimer.isNullOrEmpty()
        val viewHolder = this.viewHolder ?: return

        viewHolder.topDisclaimerText.setVisible(hasTop)
        viewHolder.topDisclaimerText.text = if (hasTop) {
            val builder = SpannableStringBuilder()
            // The builder is empty, so start is 0 and the span covers all of the appended text.
            val start = builder.length
            builder.append(config.topDisclaimer)
            builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            builder
        } else {
            ""
        }

        viewHolder.bottomDisclaimerText.setVisible(hasBottom)
        viewHolder.bottomDisclaimerText.text = if (hasBottom) {
            val builder = SpannableStringBuilder()
            val start = builder.length
            builder.append(config.bottomDisclaimer)
            builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            builder
        } else {
            ""
        }

        viewHolder.miniGoLoginText.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            // 75 dp clears a bottom disclaimer. Without one the margins are 32 dp for the login
            // text and 40 dp below for the upgrade indicator.
            bottomMargin = if (hasBottom) dpToPx(75) else dpToPx(32)
        }
        viewHolder.miniCheckUpgrade.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            bottomMargin = if (hasBottom) dpToPx(75) else dpToPx(40)
        }
    }

    /**
     * Sets up the free-time help icons and their dialog from the micro info. The VIP help icon is
     * refreshed with the current user info, or with freshly fetched info when none is stored yet.
     */
    private fun updateMicro(microInfo: MicroInfoResponse) {
        // Late network callbacks after detach are dropped.
        if (!ViewCompat.isAttachedToWindow(this)) {
            return
        }
        // All help icons are hidden first, so an exception below leaves them hidden rather than
        // stale.
        viewHolder?.miniFreeTimeHelp?.visibility = View.GONE
        viewHolder?.miniNoPayFreeTimeHelp?.visibility = View.GONE
        viewHolder?.miniVipHelp?.visibility = View.GONE
        try {
            // Newlines become <br/> because Html.fromHtml treats a plain newline as ordinary
            // whitespace.
            val helpText = microInfo.freeTimeHelp?.replace("\n", "<br/>")
            val spanned = Html.fromHtml(helpText ?: "")
            val userInfo = this.userInfo
            if (userInfo != null) {
                updateHelpIcon(userInfo)
            } else {
                ServiceLocator.getService(AccountService::class.java).fetchUserInfo(MicroUserInfoCallback(this))
            }
            // Both free-time help icons show only for non-blank help text, and both open the same
            // parsed message.
            viewHolder?.miniFreeTimeHelp?.visibility =
                if (microInfo.freeTimeHelp.isNullOrBlank()) View.GONE else View.VISIBLE
            viewHolder?.miniNoPayFreeTimeHelp?.visibility =
                if (microInfo.freeTimeHelp.isNullOrBlank()) View.GONE else View.VISIBLE
            viewHolder?.miniFreeTimeHelp?.onClick {
                AlertDialog.Builder(it.context).setMessage(spanned).show()
            }
            viewHolder?.miniNoPayFreeTimeHelp?.onClick {
                AlertDialog.Builder(it.context).setMessage(spanned).show()
            }
            // Enlarges the tap area of the small icons by 30 dp.
            viewHolder?.miniFreeTimeHelp?.setTouchArea(dpToPx(30), 0)
            viewHolder?.miniNoPayFreeTimeHelp?.setTouchArea(dpToPx(30), 0)
        } catch (e: Exception) {
            Logger.error("UserInfoView", e)
        }
    }

    /**
     * Applies the margins that depend on orientation. The orientation passed in comes from the
     * configuration on attach and from the view's own size afterwards.
     */
    private fun updateOrientation(orientation: Int) {
        val viewHolder = this.viewHolder ?: return
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT

        viewHolder.bottomDisclaimerText.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            // Landscape indents the bottom disclaimer by 90 dp on each side, and portrait lets it
            // span the full width.
            leftMargin = if (isPortrait) {
                0
            } else {
                dpToPx(90)
            }
            rightMargin = if (isPortrait) {
                0
            } else {
                dpToPx(90)
            }
        }

        viewHolder.topDisclaimerText.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            // When no activity can be found, the top disclaimer keeps its previous top margin.
            val contentActivity = findActivity(context)
            if (contentActivity != null) {
                var cutoutMargin = CutOutUtil.getCutoutHeight(contentActivity)
                if (isPortrait) {
                    // The cutout only matters when the window reaches the screen edge on the cutout side
                    var underCutout: Boolean
                    val display = display
                    if (display != null) {
                        val rotation = display.rotation
                        val rect = Rect()
                        getWindowVisibleDisplayFrame(rect)
                        val point = Point()
                        display.getRealSize(point)
                        Logger.info("CutOutUtil", "rotation: $rotation, decor rect: $rect, decor size: $point")
                        // For example, at ROTATION_0 a visible frame with top 0 reaches the
                        // cutout, so the cutout height is kept. With the status bar visible, top
                        // is greater than 0 and the margin becomes 0. ROTATION_270 compares the
                        // right edge with the real screen width, and ROTATION_180 never counts.
                        underCutout = when (rotation) {
                            Surface.ROTATION_0 -> rect.top == 0
                            Surface.ROTATION_90 -> rect.left == 0
                            Surface.ROTATION_270 -> rect.right == point.x
                            else -> false
                        }
                    } else {
                        underCutout = false
                    }
                    if (!underCutout) {
                        cutoutMargin = 0
                    }
                } else {
                    // Landscape never reserves space for the cutout.
                    cutoutMargin = 0
                }
                topMargin = cutoutMargin
            }
        }

        viewHolder.miniCheckUpgrade.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            // For example, a portrait display 2400 px high gives a 1440 px bottom margin. The
            // lite-video layout below uses the same formula.
            bottomMargin = if (isPortrait) (context.resources.displayMetrics.heightPixels * 0.6).toInt() else 0
        }

        viewHolder.miniLiteVideoLayout.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            bottomMargin = if (isPortrait) (context.resources.displayMetrics.heightPixels * 0.6).toInt() else 0
        }
    }

    /**
     * Central render of the account state, called on start taps, logout, fetch results, the
     * observer and auto-recover. When the view is detached it returns before storing userInfo, so
     * the stored value changes only while attached.
     */
    internal fun updateUserInfo(userInfo: UserInfoResponse? = null) {
        if (!ViewCompat.isAttachedToWindow(this)) {
            return
        }

        // 用户信息
        this.userInfo = userInfo
        if (gaming) {
            viewHolder?.miniGoLogin?.visibility = View.INVISIBLE

            viewHolder?.miniUserActionLayout?.visibility = View.INVISIBLE
            viewHolder?.miniUserInfoLayout?.visibility = View.INVISIBLE
        } else {
            // INVISIBLE rather than GONE keeps each view's space, so switching between login and
            // user panels does not shift the layout.
            viewHolder?.miniGoLogin?.visibility = if (userInfo == null) View.VISIBLE else View.INVISIBLE

            viewHolder?.miniUserActionLayout?.visibility = if (userInfo == null) View.INVISIBLE else View.VISIBLE
            viewHolder?.miniUserInfoLayout?.visibility = if (userInfo == null) View.INVISIBLE else View.VISIBLE
        }
        if (userInfo != null) {
            val isVip = userInfo.isVip

            val viewHolder = this.viewHolder
            if (viewHolder != null) {
                viewHolder.miniAccount.text = userInfo.account
                // The VIP icon shows for either the regular or the mini VIP flag.
                if (isVip || userInfo.isMiniVip) {
                    viewHolder.miniIconVip.setShown()
                    viewHolder.miniIconVip.setImageResource(R.drawable.common_icon_vip_vip_tag)
                } else {
                    viewHolder.miniIconVip.setGone()
                }
                viewHolder.miniFlagVipExpire.text = userInfo.menuVipInfoMobile
                viewHolder.miniFreeTime.text =
                    TimeUtil.formatDuration(userInfo.free_time_left, ToolsR.array.time_count_format_array)
                viewHolder.miniNoPayFreeTime.text =
                    TimeUtil.formatDuration(userInfo.free_time_left, ToolsR.array.time_count_format_array)

                viewHolder.miniFlagNonVipTv.text = MiniConfig.instance.getVipName()
                viewHolder.miniFlagVipTv.text = MiniConfig.instance.getVipName()

                viewHolder.miniFreeTimeText.text = MiniConfig.instance.getFreeTimeName()
                viewHolder.miniNoPayFreeTimeText.text = MiniConfig.instance.getFreeTimeName()

                // Pay time is shown when pay-time mode is on or the user has any paid time.
                // Otherwise the row shows the VIP name and an opened or not-opened text.
                if (MiniConfigStore.isPayTimeMode() || userInfo.m_pay_time > 0) {
                    viewHolder.miniVipTitle.text = MiniConfig.instance.getPayTimeName()
                    viewHolder.miniVipTime.text =
                        TimeUtil.formatDuration(userInfo.m_pay_time, ToolsR.array.time_count_format_array)
                } else {
                    viewHolder.miniVipTitle.text = MiniConfig.instance.getVipName()
                    viewHolder.miniVipTime.text = if (isVip) {
                        getStringRes(R.string.mini_vip_opened)
                    } else {
                        getStringRes(R.string.mini_vip_not_opened)
                    }
                }

                val gradientBackground =
                    viewHolder.root.findViewById<View?>(R.id.top_popup_gradient_background)
                // In pay-time or subscribe mode, the free-time and VIP rows always show. The
                // non-VIP flag shows only in subscribe mode for non-VIP users.
                if (MiniConfigStore.isPayTimeMode() || MiniConfigStore.isSubscribeMode()) {
                    viewHolder.miniFlagVipLayout.setShown()
                    viewHolder.miniFlagNonVipLayout.setShown()

                    if (MiniConfigStore.isSubscribeMode()) {
                        viewHolder.miniFlagNonVipLayout.setVisible(!isVip)
                    } else {
                        viewHolder.miniFlagNonVipLayout.setGone()
                    }
                    viewHolder.miniFreeTimeLayout.setShown()
                    viewHolder.miniVipLayout.setShown()
                    viewHolder.miniNoPayFreeTimeLayout.setGone()
                    gradientBackground?.setShown()
                    viewHolder.miniFlagVipLayout.setVisible(isVip)
                    val lp = viewHolder.miniUserInfoAccountLayout.layoutParams as ViewGroup.MarginLayoutParams
                    lp.bottomMargin = dpToPx(0)
                    viewHolder.miniUserInfoAccountLayout.layoutParams = lp
                } else {
                    // In neither mode, both VIP flags select the free-time and VIP rows. Users
                    // with neither flag get the single no-pay free-time row and a 14 dp gap under
                    // the account.
                    viewHolder.miniFlagNonVipLayout.setGone()

                    viewHolder.miniFreeTimeLayout.setVisible(userInfo.isVip || userInfo.isMiniVip)
                    viewHolder.miniVipLayout.setVisible(userInfo.isVip || userInfo.isMiniVip)
                    viewHolder.miniNoPayFreeTimeLayout.setVisible(!userInfo.isVip && !userInfo.isMiniVip)
                    gradientBackground?.setVisible(userInfo.isVip || userInfo.isMiniVip)
                    viewHolder.miniFlagVipLayout.setVisible(userInfo.isVip)
                    if (!userInfo.isVip) {
                        val lp = viewHolder.miniUserInfoAccountLayout.layoutParams as ViewGroup.MarginLayoutParams
                        lp.bottomMargin = dpToPx(14)
                        viewHolder.miniUserInfoAccountLayout.layoutParams = lp
                    } else {
                        val lp = viewHolder.miniUserInfoAccountLayout.layoutParams as ViewGroup.MarginLayoutParams
                        lp.bottomMargin = dpToPx(0)
                        viewHolder.miniUserInfoAccountLayout.layoutParams = lp
                    }
                }
            }

            // With the announcement switch on, the announcements are requested at most once per
            // login, because logout clears announcementChecked.
            if (MiniConfigStore.getBoolean("mini", "announcement_switch", false)) {
                if (!announcementChecked) {
                    announcementChecked = true
                    var gameId = ServiceLocator.getService(ConfigService::class.java)
                        .getConfig(ConfigKey.GAME_ID)
                    try {
                        // If encoding fails, the raw game id goes into the URL unencoded.
                        gameId = URLEncoder.encode(gameId, "UTF-8")
                    } catch (e: Exception) {
                        Logger.error("UserInfoView", e)
                    }
                    // Requests the first page, with 20 entries per page.
                    val request = AnnouncementRequest(
                        ApiUrl.format("/api/v2/micro_announcements?game_id=%s&page=%d&per_page=%d",
                            gameId, 0, 20)
                    )
                    // Any successful response auto-opens the dialog in popup mode.
                    request.onSuccess = SimpleHttp.Callback<String> { showAnnouncementDialog(true) }
                    request.onFailure = AnnouncementErrorCallback.INSTANCE
                    SimpleHttp.queue.enqueue(request)
                }
            } else {
                this.viewHolder?.miniAnno?.visibility = View.GONE
                this.viewHolder?.miniAnnoRed?.visibility = View.GONE
            }
        }

        // The first call enqueues the config request and defers the toast check until the request
        // either succeeds or fails, since both paths run cb. Later calls check at once. The
        // callback keeps the userInfo of the call that enqueued it.
        if (microConfigRequested) {
            if (!MiniConfigStore.skipLoginToast()) {
                checkFreeTimeToast(userInfo)
            }
        } else {
            val cb = Runnable {
                if (!MiniConfigStore.skipLoginToast()) {
                    checkFreeTimeToast(userInfo)
                }
            }
            val request = MicroConfigRequest(ApiUrl.format("/api/v1/micro_configs"))
            request.queryParams["game_id"] = ServiceLocator.getService(ConfigService::class.java)
                .getConfig(ConfigKey.GAME_ID)
            request.queryParams["app_channel"] = ServiceLocator.getService(ConfigService::class.java)
                .getConfig(ConfigKey.APP_CHANNEL)
            request.queryParams["app_key"] = MiniUtils.getAppKey()
            request.onSuccess = MiniV1ConfigSync("mini", cb)
            request.onFailure = MicroConfigFailureCallback(cb)
            SimpleHttp.queue.enqueue(request)
            // Nothing in this class sets this back to false, so the deferred path runs once per
            // view instance.
            microConfigRequested = true
        }

        // Runs even for null info, which then counts every stored multi-box user.
        updateMultiBoxing(userInfo)
    }

    /**
     * Counts the stored multi-box users other than the current one. For example, stored [A, B]
     * with current A gives 1, and current C or null info gives 2. The entry needs an activity,
     * multi-window support, the config switch and a count above zero.
     */
    private fun updateMultiBoxing(userInfo: UserInfoResponse?) {
        val userList = MultiBoxUserStore.getUsers(context)
        val count = if (userList.map { it.userId }.contains(userInfo?.userId)) {
            userList.size - 1
        } else {
            userList.size
        }
        if (getActivity(this) != null && MultiWindowUtil.isSupported(getActivity(this))
            && MiniConfigStore.getBoolean("mini", "support_multiboxing_switch", false)
            && count > 0) {
            val viewHolder = viewHolder ?: return
            // The guide layout shows until the guide has been seen, and after that the compact
            // button takes its place.
            viewHolder.miniUserInfoMultiBoxingGuideLayout?.setVisible(!MultiBoxUserStore.isGuideShown(context))
            viewHolder.miniMultiBoxing?.setVisible(MultiBoxUserStore.isGuideShown(context))
        } else {
            val viewHolder = viewHolder ?: return
            viewHolder.miniMultiBoxing?.setGone()
            viewHolder.miniUserInfoMultiBoxingGuideLayout?.setGone()
        }
    }

    /**
     * Pay-time mode takes precedence over subscribe mode. The icon shows only when both the title
     * and the content for the chosen mode are non-empty, and in neither mode it stays hidden.
     */
    internal fun updateHelpIcon(userInfo: UserInfoResponse) {
        var showHelpIcon = false
        val isPayTime = MiniConfigStore.isPayTimeMode() || userInfo.m_pay_time > 0
        val isSubscribe = MiniConfigStore.isSubscribeMode()

        if (isPayTime) {
            showHelpIcon = MiniConfigStore.getString("mini", "help_pay_time_title", "").isNotEmpty() &&
                MiniConfigStore.getString("mini", "help_pay_time_content", "").isNotEmpty()
        } else if (isSubscribe) {
            showHelpIcon = MiniConfigStore.getString("mini", "help_subscribe_time_title", "").isNotEmpty() &&
                MiniConfigStore.getString("mini", "help_subscribe_time_subscribe", "").isNotEmpty()
        }

        viewHolder?.miniVipHelp?.visibility = if (showHelpIcon) VISIBLE else GONE
        // The mode is fixed when the listener is set, but the title and content are re-read from
        // the config at click time.
        viewHolder?.miniVipHelp?.setOnClickListener { view ->
            val title = if (isPayTime) {
                MiniConfigStore.getString("mini", "help_pay_time_title", "")
            } else {
                MiniConfigStore.getString("mini", "help_subscribe_time_title", "")
            }
            val content = if (isPayTime) {
                MiniConfigStore.getString("mini", "help_pay_time_content", "")
            } else {
                MiniConfigStore.getString("mini", "help_subscribe_time_subscribe", "")
            }
            AlertDialog.Builder(view.context).setTitle(title).setMessage(content).show()
        }

        viewHolder?.miniVipHelp?.setTouchArea(dpToPx(30), 0)
    }

    /**
     * Re-enables the start button and forces MiniConfig to reload by clearing its loaded flag. It
     * also resets the full-speed download tip flags, reloads all data, shows the login tip,
     * re-checks for upgrades and resets the session.
     */
    fun refresh() {
        viewHolder?.miniStartGame?.isEnabled = true
        MiniConfig.loaded = false
        AppPrefs.putBoolean("has_show_full_speed_download_tip", false)
        AppPrefs.putBoolean("has_enter_full_speed_download_mode", false)

        fetchData()
        setTipVisible(true)
        upgradeChecker.check(getActivity(this), false) { hasUpgrade ->
            viewHolder?.miniCheckUpgrade?.setVisible(hasUpgrade)
        }
        MiniSession.reset()
    }

    fun openGameDetail() {
        ServiceLocator.getService(MiniGameService::class.java).launch(
            context as Activity,
            "ymjh_mini_1",
            "mobile",
            "game_detail_ui"
        )
    }

    /**
     * Data is fetched again when the pay service invokes the callback, so the remaining time shown
     * is refreshed.
     */
    private fun getGamingTime() {
        ServiceLocator.getService(PayService::class.java).requestGamingTime(context as Activity, "mini_user_info", SimpleCallback { fetchData() })
    }

    // Lazily creates the task that leaves the gaming state and shows the user info again
    private fun getAutoRecoverTask(): Runnable {
        var ret = autoRecoverTask
        if (ret == null) {
            ret = Runnable {
                if (gaming) {
                    gaming = false
                    updateUserInfo(userInfo)
                }
            }
            // Cached here so that cancelAutoRecover removes the same instance that was posted.
            autoRecoverTask = ret
        }
        return ret
    }

    /**
     * Does nothing before the task has been created.
     */
    fun cancelAutoRecover() = autoRecoverTask?.let {
        CGApp.getMainHandler().removeCallbacks(it)
    }
    fun release() { cancelAutoRecover() }

    override fun onLauncherStatus(status: GameLauncher.LauncherStatus?, percent: Int, detail: GameLauncher.LaunchDetail?) {
        // Only a launcher that has left the waiting states ends the gaming state
        if (!gaming || status == GameLauncher.LauncherStatus.PENDING
            || status == GameLauncher.LauncherStatus.BANDWIDTH_DETECTING
            || status == GameLauncher.LauncherStatus.LATENCY_DETECTING
            || status == GameLauncher.LauncherStatus.PENDING_TICKET) {
            return
        }

        // Cancelling first leaves at most one pending recover when statuses arrive in quick
        // succession. The task runs on the main handler 16 ms later and shows the panels again
        // only if gaming is still set.
        cancelAutoRecover()
        CGApp.getMainHandler().postDelayed(getAutoRecoverTask(), 16)
    }

    override fun onLauncherReady() {
    }

    /**
     * Does nothing when the login text is detached or the config hides the login tip, so the tip
     * keeps its previous visibility.
     */
    private fun setTipVisible(show: Boolean) {
        viewHolder?.miniGoLoginText?.let {
            if (!ViewCompat.isAttachedToWindow(it)) {
                return
            }
            if (ServiceLocator.getService(ConfigService::class.java).isLoginTipHidden()) {
                return
            }
            viewHolder?.miniGoLoginText?.visibility = if (show) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
    }

    /**
     * Reloaded from prefs on every login, so the initial true only matters before the first login.
     */
    private var firstLogin = true
    /**
     * Today's formatted date is compared against this value in onAccountLogin.
     */
    private var lastLoginDate = ""
    /**
     * Guards the one-time config request in updateUserInfo.
     */
    private var microConfigRequested = false
    /**
     * Cleared on logout so announcements are requested again after the next login.
     */
    private var announcementChecked = false

    /**
     * Decides whether to post the new-user or daily-award top toast. VIP users and null info
     * return without clearing the pending flags, so those flags stay set for a later call.
     */
    private fun checkFreeTimeToast(userInfo: UserInfoResponse?) {
        if (userInfo == null) {
            return
        }
        if (userInfo.isVip) {
            return
        }
        if (firstLoginPending) {
            // createTime is in seconds, so for example 100 becomes 100000 ms. An account created
            // more than a week ago loses the new-user toast, but the daily toast can still show.
            val createTimeMillis = userInfo.createTime * 1000
            val inLastWeek = TimeUtil.isInLastWeek(createTimeMillis)
            if (!inLastWeek) {
                firstLoginPending = false
            }
        }
        if (!firstLoginPending && !dailyLoginPending) {
            return
        }
        SimpleHttp
            .api()
            .getLoginConfig(MicroConfigResponse::class.java,
                ServiceLocator.getService(ConfigService::class.java).getConfig(ConfigKey.GAME_ID),
                ServiceLocator.getService(ConfigService::class.java).getConfig(ConfigKey.APP_CHANNEL),
                MiniUtils.getAppKey(),
                SimpleHttp.Callback<MicroConfigResponse> {
                    if (firstLoginPending) {
                        // The new-user toast needs a positive newUserFreeTime. It takes the place
                        // of the daily toast, so only one toast appears.
                        if (parseLong(it.newUserFreeTime) > 0) {
                            EventBusProvider.bus.post(
                                TopToastEvent(
                                    formatText(it.newUserToastText,
                                        formatRes(
                                            R.string.general_new_user_login_top_toast_txt,
                                            MiniConfig.instance.getFreeTimeName(),
                                            MiniConfig.instance.getFreeTimeName(),
                                            TimeUtil.formatDuration(userInfo.free_time_left, ToolsR.array.time_count_format_array)
                                        )
                                    ) ?: "",
                                    Int.MAX_VALUE
                                )
                            )
                            dailyLoginPending = false
                        }

                        // The first-login flag is cleared whether or not the toast was posted.
                        firstLoginPending = false
                    }

                    if (dailyLoginPending) {
                        // For example, count 2 with limit 3 shows the toast, while 3 with limit 3
                        // does not. The daily flag is cleared either way.
                        if (userInfo.dailyAwardFreeTime > 0 &&
                            parseLong(it.dailyAwardCount) > 0 &&
                            parseLong(it.dailyAwardLimit) > 0 &&
                            parseLong(it.dailyAwardCount) < parseLong(it.dailyAwardLimit)) {
                            EventBusProvider.bus.post(
                                TopToastEvent(
                                    formatText(it.dailyToastText,
                                        formatRes(
                                            R.string.general_today_login_top_toast_txt,
                                            MiniConfig.instance.getFreeTimeName(),
                                            MiniConfig.instance.getFreeTimeName(),
                                            TimeUtil.formatDuration(userInfo.free_time_left, ToolsR.array.time_count_format_array)
                                        ))
                                        ?: "",
                                    Int.MAX_VALUE
                                )
                            )
                        }
                        dailyLoginPending = false
                    }
                },
                SimpleHttp.FailureCallback { _, _ -> })
    }

    /**
     * Relays in-app top toasts from the game. Toasts that are empty, have no duration or are not
     * in-app are dropped, as are exhausted toasts whose skip switch is on.
     */
    @Subscribe("logic top toast in game")
    fun on(toast: ResponseTopToast) {
        if (TextUtils.isEmpty(toast.msg) || toast.durationMs <= 0 ||
            !toast.isToastInApp) {
            return
        }
        // The pairs of business type and exhausted type (4, 1), (4, 3) and (3, 2) are matched to
        // the free-time, pay-time and VIP skip switches.
        if ((MiniConfigStore.skipFreeTimeExhaustedToast() &&
            toast.businessType == 4 && toast.businessExhaustedType == 1) ||
            (MiniConfigStore.skipPayTimeExhaustedToast() &&
                toast.businessType == 4 && toast.businessExhaustedType == 3) ||
            (MiniConfigStore.skipVipExhaustedToast() &&
                toast.businessType == 3 && toast.businessExhaustedType == 2)) {
            return
        }
        // Business type 2 also reloads data before the toast is re-posted. msg is non-null here
        // because TextUtils.isEmpty returned for null.
        if (toast.businessType == 2) {
            fetchData()
        }
        EventBusProvider.bus
            .post(
                TopToastEvent(toast.msg!!, toast.durationMs))
    }

    /**
     * Re-runs the non-manual upgrade check with no visibility callback.
     */
    @Subscribe("onUpgrade")
    fun on(event: UpgradeEvent) {
        upgradeChecker.check(getActivity(this), false)
    }

    /**
     * A null event is ignored. An event that is not saving hides the layout and resets
     * liteVideoSaving.
     */
    @Subscribe("on_lite_video_save_event")
    fun on(event: LiteVideoSaveEvent?) {
        event ?: return
        if (!event.saving) {
            viewHolder?.miniLiteVideoLayout?.visibility = View.GONE
            liteVideoSaving = false
            return
        }
        // The layout is re-shown only at the start of a save, so closing it mid-save keeps it
        // closed until the next save.
        if (!liteVideoSaving &&
            ((viewHolder?.miniLiteVideoLayout?.visibility == View.INVISIBLE) ||
                (viewHolder?.miniLiteVideoLayout?.visibility == View.GONE))) {
            viewHolder?.miniLiteVideoLayout?.visibility = View.VISIBLE
        }

        liteVideoSaving = true
        viewHolder?.miniLiteVideoText?.text =
            CGApp.getAppResources().getString(R.string.gaming_lite_video_save_progress, event.progress)
        // The close listener is re-attached on every progress event.
        viewHolder?.miniLiteVideoClose?.onClick { viewHolder?.miniLiteVideoLayout?.visibility = View.GONE }
    }

    /**
     * A restart request re-opens the game detail screen through the same launch used by the start
     * button.
     */
    @Subscribe("RestartGameEvent")
    fun on(event: RestartGameEvent) {
        openGameDetail()
    }
}
