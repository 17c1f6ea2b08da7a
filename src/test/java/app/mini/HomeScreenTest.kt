/*
 * Drives the home activity end to end against a local ApiServer, covering sign-in, the user panel,
 * launch failures, announcements, upgrades and the bus events the screen reacts to. Each test
 * starts a fresh server in setUp and resets the cached mini config and the started flag of
 * AppInit. It then builds the activity with Robolectric, and start registers a ToastCatcher on the
 * shared EventBus so top-toast events can be counted. Server answers arrive asynchronously, so
 * assertions sit inside waitUntil. server.log and server.events record which requests and reported
 * events reached the server. System properties set by a test select auto-login and the login
 * implementation, and tearDown clears them.
 */
package app.mini

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import app.AppInit
import app.core.common.AccountPrefUtil
import app.core.service.MPayLoginHelper
import app.core.service.SignIn
import app.event.EventBus
import app.event.Subscribe
import app.lifecycle.ActivityTracker
import app.storage.Prefs
import app.stub.ApiServer
import cloud.gaming.client.core.mini.UpgradeEvent
import cloud.gaming.client.core.plugin.export.event.LiteVideoSaveEvent
import cloud.gaming.client.core.plugin.export.event.RestartGameEvent
import cloud.gaming.client.core.plugin.export.event.TopToastEvent
import cloud.gaming.client.core.setting.MiniConfigStore
import com.netease.android.cloud.push.data.ResponseTopToast
import com.netease.android.cloudgame.activity.HomeActivity
import com.netease.android.cloudgame.config.MiniConfig
import com.netease.android.cloudgame.gaming.core.launcher.GameLauncher
import com.netease.android.cloudgame.libapp.R
import com.netease.android.cloudgame.mini.AnnouncementDialog
import com.netease.android.cloudgame.mini.UserInfoView
import com.netease.android.cloudgame.mini.view.dialog.MiniMultiBoxInfoDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import testing.startServer
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    private lateinit var server: ApiServer
    /**
     * Collects every TopToastEvent from the bus, including hide events whose show flag is false.
     */
    private val toasts = ToastCatcher()

    class ToastCatcher {
        val got = mutableListOf<TopToastEvent>()

        @Subscribe("test")
        fun on(e: TopToastEvent) {
            got.add(e)
        }
    }

    @Before
    fun setUp() {
        server = startServer()
        // Clearing the loaded flag and the stored mini config makes each test load config afresh
        // from its own server.
        MiniConfig.loaded = false
        MiniConfigStore.put("mini", JSONObject())
        // Lets tests assert whether this screen's flow started AppInit.
        AppInit.instance.started = false
    }

    @After
    fun tearDown() {
        server.stop()
        // These properties turn on auto-login and pick the login implementation; clearing them
        // keeps them from leaking into later tests.
        listOf("cg.autoLogin", "cg.loginImpl").forEach { System.clearProperty(it) }
    }

    /**
     * The catcher is registered only after setup, so events posted while the activity is being
     * created are not caught.
     */
    private fun start() = Robolectric.buildActivity(HomeActivity::class.java).setup()
        .also { EventBus.instance.register(toasts) }

    private fun panel(a: HomeActivity) = a.findViewById<UserInfoView>(R.id.app_user_info)!!

    /**
     * Copies the log while holding its lock, because server threads append to it while the test
     * reads it.
     */
    private fun log() = synchronized(server.log) { server.log.toList() }

    /**
     * Matching the path followed by "?" keeps a longer path that shares the prefix from being
     * counted.
     */
    private fun hits(path: String) = log().count { it.startsWith("$path?") }

    /** Starts the app and signs in "player" (user u1). */
    private fun startLoggedIn(): HomeActivity {
        val a = start().get()
        SignIn.signIn(null)
        waitUntil { panel(a).binding!!.miniAccount.text == "player" }
        return a
    }

    /**
     * Returns null while no fragment with that tag is attached.
     */
    private fun dialogFragment(a: HomeActivity, tag: String) =
        a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun startsLoggedOutPreparedAndReportsTheOpen() {
        val a = start().get()
        val b = panel(a).binding!!
        // Both reports must reach the server before the screen's state is checked.
        waitUntil { server.events.containsAll(listOf("mini_open_app", "mini_login")) }
        assertTrue(AppInit.instance.started)
        assertTrue(ActivityTracker.current?.get() === a)
        assertEquals(View.VISIBLE, b.miniGoLogin.visibility)
        // The home screen asks for sensor-driven landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        assertNotNull(b.bg.drawable)
    }

    @Test
    fun autoLoginSignsInThenStartsAndDrivesTheMPayHelper() {
        // Auto-login with the M_PAY implementation should sign in without the button and leave an
        // MPayLoginHelper on the activity.
        System.setProperty("cg.autoLogin", "true")
        System.setProperty("cg.loginImpl", "M_PAY")
        val a = start().get()
        waitUntil { a.loginHelper != null && "mini_open_app" in server.events }
        // The helper records the lifecycle calls it received, and onStart followed by onResume
        // shows it followed the activity.
        assertEquals(listOf("onStart", "onResume"), (a.loginHelper as MPayLoginHelper).steps)
        assertTrue(AccountPrefUtil.getInstance().isLoggedIn())
        assertTrue(AppInit.instance.started)
        // mini_login is not reported when auto-login has signed the user in.
        assertFalse("mini_login" in server.events)
    }

    @Test
    fun autoLoginAnsweredAfterTheScreenIsGoneStartsNothing() {
        System.setProperty("cg.autoLogin", "true")
        System.setProperty("cg.loginImpl", "M_PAY")
        // The server answers only after the screen is destroyed.
        val c = synchronized(server) { start().also { it.pause().stop().destroy() } }
        // Sign-in still completes after destroy, but the destroyed screen must neither create a
        // login helper nor start AppInit.
        waitUntil { AccountPrefUtil.getInstance().isLoggedIn() }
        assertEquals(null, c.get().loginHelper)
        assertFalse(AppInit.instance.started)
    }

    @Test
    fun launchFailureToastsAndTurningShowsTheCoverUnlessPipWasRecent() {
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val a = c.get()
        SignIn.signIn(null)
        waitUntil { panel(a).binding!!.miniAccount.text == "player" }
        // Zero remaining free time for u1 makes the next launch fail with a toast.
        server.users["u1"]!!["free_time_left"] = 0L
        panel(a).binding!!.miniStartGame.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "可用时长不足" }

        val cover = a.findViewById<View>(R.id.app_cover)!!
        // A portrait copy of the current configuration simulates turning the device.
        val portrait = Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT }
        c.configurationChange(portrait)
        // With no recent picture-in-picture entry, turning to portrait shows the cover.
        assertEquals(View.VISIBLE, cover.visibility)
        // Recording a picture-in-picture entry time of now makes the next turn count as recent, so
        // the cover goes away.
        Prefs.prefs.edit().putLong("last_enter_pip_mills", System.currentTimeMillis()).apply()
        c.configurationChange(portrait)
        waitUntil { cover.visibility == View.GONE }
    }

    @Test
    fun launcherFailuresWhileQueuingOrWithCode1208StaySilent() {
        start()
        // report hands a status straight to the launcher's listeners, so failures can be produced
        // without a launch request.
        val launcher = GameLauncher.instance as GameLauncher.Impl
        // A failure while queuing, and a pending failure with code 1208, must both stay silent.
        launcher.report(GameLauncher.LauncherStatus.FAIL, 0, GameLauncher.LauncherStatus.QUEUING, 7, "queued")
        launcher.report(GameLauncher.LauncherStatus.FAIL, 0, GameLauncher.LauncherStatus.PENDING, 1208, "silent")
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // Any other pending failure toasts its message.
        launcher.report(GameLauncher.LauncherStatus.FAIL, 0, GameLauncher.LauncherStatus.PENDING, 7, "boom")
        assertEquals("boom", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginButtonSignsInAndThePanelShowsTheAccount() {
        // A newer app version on the server lets the upgrade button show after login.
        server.appVersion = "9.0.0"
        // The pay_time mode drives the free-time and VIP-title texts asserted below.
        server.miniConfig["time_mode"] = "pay_time"
        val a = start().get()
        val b = panel(a).binding!!
        waitUntil { b.miniGoLogin.visibility == View.VISIBLE && b.topDisclaimerText.text.isNotEmpty() }
        b.miniGoLogin.performClick()
        // The login button first asks for confirmation, and the positive button goes on to sign
        // in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { b.miniAccount.text == "player" && b.miniCheckUpgrade.visibility == View.VISIBLE }
        waitUntil { b.miniFreeTimeHelp.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, b.miniGoLogin.visibility)
        assertEquals("2小时", b.miniFreeTime.text.toString())
        assertEquals("畅玩时长", b.miniVipTitle.text.toString())
        assertEquals("抵制不良游戏，拒绝盗版游戏", b.bottomDisclaimerText.text.toString())
        // The first-login and last-login-date flags are kept per user by appending the user id u1
        // to the key.
        assertFalse(Prefs.prefs.getBoolean("SP_MINI_FIRST_LOGINu1", true))
        assertTrue(Prefs.prefs.getString("SP_MINI_LAST_LOGIN_DATEu1", "")!!.isNotEmpty())
    }

    @Test
    fun logoutAfterConfirmShowsTheLoginButtonAndClearsTopToasts() {
        server.appVersion = "9.0.0"
        val a = startLoggedIn()
        val b = panel(a).binding!!
        waitUntil { b.miniCheckUpgrade.visibility == View.VISIBLE }
        b.miniLogout.performClick()
        // Logout asks for confirmation in a fragment tagged MPayDialogFragment; its view exists
        // only once the fragment is created, hence the wait.
        waitUntil { dialogFragment(a, "MPayDialogFragment")?.view != null }
        dialogFragment(a, "MPayDialogFragment")!!.requireView().findViewById<View>(R.id.mini_dialog_confirm)!!.performClick()
        assertFalse(AccountPrefUtil.getInstance().isLoggedIn())
        assertEquals(View.VISIBLE, b.miniGoLogin.visibility)
        assertEquals(View.GONE, b.miniCheckUpgrade.visibility)
        // Logging out is expected to post exactly two hide events for top toasts.
        assertEquals(2, toasts.got.count { !it.show })
    }

    @Test
    fun startGameHidesThePanelsUntilTheLauncherLeavesItsWaitingStates() {
        // Makes the server queue the launch, so the screen passes through a waiting state before
        // the launcher moves on.
        server.launchQueue = 1
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val a = c.get()
        EventBus.instance.register(toasts)
        SignIn.signIn(null)
        val b = panel(a).binding!!
        waitUntil { b.miniAccount.text == "player" }
        b.miniStartGame.performClick()
        // Tapping start hides the user panel at once, before any launch request is answered.
        assertEquals(View.INVISIBLE, b.miniUserInfoLayout.visibility)
        waitUntil {
            // Advancing the main looper in 20 ms steps while polling lets posted and delayed
            // launcher updates run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            hits("/api/v2/launch") == 1 && b.miniUserInfoLayout.visibility == View.VISIBLE
        }
        c.pause()
        // Pausing disables the start button, and resuming enables it again.
        assertFalse(b.miniStartGame.isEnabled)
        c.resume()
        assertTrue(b.miniStartGame.isEnabled)
        c.pause().stop().destroy()
        // Destroying the screen must remove its listener from the launcher.
        assertTrue((GameLauncher.instance as GameLauncher.Impl).listeners.isEmpty())
    }

    @Test
    fun getPlayTimeAsksBillingThenFetchesAgain() {
        server.miniConfig["play_time_entry_switch"] = true
        val a = startLoggedIn()
        val b = panel(a).binding!!
        waitUntil { b.miniGetPlayTime.visibility == View.VISIBLE }
        b.miniGetPlayTime.performClick()
        // The play-time button must hit the billing endpoint first and only then refetch user
        // info; indexOfFirst and drop enforce that order.
        waitUntil {
            val log = log()
            val paid = log.indexOfFirst { it.startsWith("/api/v2/pay/gaming_time?") }
            paid >= 0 && log.drop(paid).any { it.startsWith("/api/v2/user_info?") }
        }
    }

    @Test
    fun announcementsPopUpOncePerLoginAndTheButtonOpensThem() {
        server.miniConfig["announcement_switch"] = true
        val a = startLoggedIn()
        waitUntil { dialogFragment(a, AnnouncementDialog::class.java.name) != null }
        val popup = dialogFragment(a, AnnouncementDialog::class.java.name)!!
        assertTrue(popup.requireArguments().getBoolean("SHOW_POPUP"))
        waitUntil { hits("/api/v2/micro_announcements") == 2 } // the view's request and the dialog's
        popup.dismiss()
        // Dismissing the pop-up clears the unread dot on the announcement button.
        waitUntil { panel(a).binding!!.miniAnnoRed.visibility == View.GONE }
        val n = hits("/api/v2/user_info")
        // A later user-info fetch must not pop the announcements up again: once it completes and
        // pending work settles, the count is still two.
        panel(a).fetchData()
        waitUntil { hits("/api/v2/user_info") > n }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, hits("/api/v2/micro_announcements"))
        panel(a).binding!!.miniAnno.performClick()
        // The button opens the dialog with SHOW_POPUP false, unlike the automatic pop-up.
        waitUntil { dialogFragment(a, AnnouncementDialog::class.java.name)?.arguments?.getBoolean("SHOW_POPUP") == false }
    }

    @Test
    fun upgradeButtonSaysTheResultAndUpgradeEventChecksAgain() {
        server.appVersion = "9.9.0"
        val a = start().get()
        waitUntil { hits("/api/v2/app_version") >= 1 }
        panel(a).binding!!.miniCheckUpgrade.performClick()
        // The upgrade check answers with an appcompat AlertDialog rather than the platform one.
        waitUntil { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        val n = hits("/api/v2/app_version")
        // Posting UpgradeEvent must cause exactly one more version request.
        EventBus.instance.post(UpgradeEvent())
        waitUntil { hits("/api/v2/app_version") == n + 1 }
    }

    @Test
    fun multiBoxingOpensItsDialogAndLiteVideoProgressShowsUpdatesAndHides() {
        val a = start().get()
        val b = panel(a).binding!!
        // The multi-boxing button is nullable in the binding, but it is expected to be present
        // here.
        b.miniMultiBoxing!!.performClick()
        assertTrue(ShadowDialog.getLatestDialog() is MiniMultiBoxInfoDialog)
        // In-progress save events show the layout with the percentage.
        EventBus.instance.post(LiteVideoSaveEvent(true, 10))
        assertEquals(View.VISIBLE, b.miniLiteVideoLayout.visibility)
        assertEquals("视频保存中 10%", b.miniLiteVideoText.text.toString())
        // After closing, progress still updates the text but the layout stays hidden; a finished
        // event (false) followed by a new save shows it again.
        b.miniLiteVideoClose.performClick()
        EventBus.instance.post(LiteVideoSaveEvent(true, 20))
        assertEquals(View.GONE, b.miniLiteVideoLayout.visibility)
        assertEquals("视频保存中 20%", b.miniLiteVideoText.text.toString())
        EventBus.instance.post(LiteVideoSaveEvent(false, 100))
        EventBus.instance.post(LiteVideoSaveEvent(true, 0))
        assertEquals(View.VISIBLE, b.miniLiteVideoLayout.visibility)
    }

    @Test
    fun inGameToastsAreRelayedAndLoginBringsTheNewUserToast() {
        val a = startLoggedIn()
        // A first sign-in relays the new-user toast through the bus.
        waitUntil { toasts.got.any { it.msg.startsWith("欢迎新用户") } }
        val n = hits("/api/v2/user_info")
        // A pushed in-game toast is re-posted synchronously as a TopToastEvent with the same
        // message, and it also triggers a user-info refetch.
        EventBus.instance.post(ResponseTopToast("时长将尽", 3000, true, 2, 0))
        assertEquals("时长将尽", toasts.got.last().msg)
        waitUntil { hits("/api/v2/user_info") > n }
        assertNotNull(a)
    }

    @Test
    fun failedUserInfoOffersRetryAndRestartReopensTheGame() {
        val a = startLoggedIn()
        val b = panel(a).binding!!
        // Removing the account makes the next user-info fetch fail, which brings up a retry dialog
        // and shows the login button again.
        val account = server.users.remove("u1")!!
        panel(a).fetchData()
        waitUntil { dialogFragment(a, "MPayDialogFragment")?.view != null }
        assertEquals(View.VISIBLE, b.miniGoLogin.visibility)
        server.users["u1"] = account
        // Restoring the account before confirming lets the retry succeed.
        dialogFragment(a, "MPayDialogFragment")!!.requireView().findViewById<View>(R.id.mini_dialog_confirm)!!.performClick()
        waitUntil { b.miniGoLogin.visibility == View.INVISIBLE }
        // RestartGameEvent makes the screen send a launch request again.
        EventBus.instance.post(RestartGameEvent())
        waitUntil { hits("/api/v2/launch") == 1 }
    }
}
