/*
 * Exercises MiniQuickView inside a plain Activity: its state after creation, what refreshState
 * fetches and the order in which it checks download, login and launch, how launcher statuses and
 * failure codes change the start text and toasts, and how it reacts to bus events and layout
 * changes. setUp builds a new view for each test against a fresh ApiServer, and tearDown resets
 * the stored mini config and its loaded flag. Statuses reach the view either through report on the
 * shared GameLauncher.Impl or through the view's own onLauncherStatus, so failures need no real
 * launch. server.hits counts show which endpoints each branch touches.
 */
package app.mini.quickview

import android.app.Activity
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.core.api.AccountPrefUtil
import app.core.api.data.MiniGameInfo
import app.core.api.event.TopToastEvent
import app.core.service.SignIn
import app.event.EventBus
import app.event.Subscribe
import app.stub.ApiServer
import cloud.gaming.client.core.setting.MiniConfigStore
import com.netease.android.cloudgame.config.MiniConfig
import com.netease.android.cloud.push.data.ResponseTopToast
import com.netease.android.cloudgame.gaming.core.launcher.GameLauncher
import com.netease.android.cloudgame.gaming.core.launcher.GameLauncher.LauncherStatus
import com.netease.android.cloudgame.mini.R
import com.netease.android.cloudgame.utils.dpToPx
import gaming.core.event.GameStopEvent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import testing.hits
import testing.startServer
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class MiniQuickViewTest {

    private lateinit var server: ApiServer
    private lateinit var activity: Activity
    private lateinit var view: MiniQuickView
    /**
     * A getter, so each use reads the current launcher instance.
     */
    private val launcher get() = GameLauncher.instance as GameLauncher.Impl

    @Before
    fun setUp() {
        server = startServer()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = MiniQuickView(activity)
        activity.setContentView(view)
    }

    @After
    fun tearDown() {
        server.stop()
        MiniConfigStore.put("mini", JSONObject())
        MiniConfig.loaded = false
    }

    /**
     * Non-null lookup inside the view; a missing id fails the test here.
     */
    private fun <T : View> find(id: Int): T = view.findViewById(id)!!
    /**
     * Looked up each time, since tests change its visibility.
     */
    private val startText get() = find<TextView>(R.id.mini_go_login_text)

    private fun signIn() {
        SignIn.signIn(null)
        waitUntil { AccountPrefUtil.getInstance().isLogin() }
    }

    @Test
    fun createdShowsTheVersionAndRefreshEnablesLogin() {
        // The version is shown from creation, but login stays disabled until the first refresh.
        assertEquals("1.0.0", find<TextView>(R.id.mini_version).text.toString())
        assertFalse(find<FrameLayout>(R.id.mini_go_login).isEnabled)
        view.refreshState()
        assertTrue(find<FrameLayout>(R.id.mini_go_login).isEnabled)
    }

    @Test
    fun firstRefreshSyncsConfigsAndShowsGameInfoOnce() {
        view.refreshState()
        // The top disclaimer appears once the configs have been fetched.
        waitUntil { find<TextView>(R.id.top_disclaimer_text).visibility == View.VISIBLE }
        val top = find<TextView>(R.id.top_disclaimer_text).text as Spanned
        assertEquals(server.microConfig["topDisclaimer"], top.toString())
        // The disclaimer carries at least one StyleSpan, so it is styled rather than plain.
        assertTrue(top.getSpans(0, top.length, StyleSpan::class.java).isNotEmpty())
        // With a top disclaimer shown, the start text sits 75dp from the bottom; without
        // disclaimers the other test expects 32dp.
        assertEquals(dpToPx(75), (startText.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
        assertEquals(1, server.hits("/api/v1/micro_configs"))
        // The first refresh sends seven remote-config requests but only one micro-configs request.
        assertEquals(7, server.hits("/api/v2/remote_configs"))
        assertEquals(activity.getString(R.string.mini_click_to_login), startText.text.toString())

        // A second refresh must not fetch the configs again.
        view.refreshState()
        waitUntil { true }
        assertEquals(1, server.hits("/api/v1/micro_configs"))
        assertEquals(1, server.hits("/api/v2/micro_config"))
    }

    @Test
    fun emptyDisclaimersHideAndMoveTheStartTextDown() {
        // The second call carries no bottom disclaimer, so the bottom text set by the first call
        // is hidden again, and the empty top text is hidden too.
        MiniQuickView.updateDisclaimer(view, MiniGameInfo().apply { bottomDisclaimer = "b" })
        MiniQuickView.updateDisclaimer(view, MiniGameInfo().apply { topDisclaimer = "" })
        assertEquals(View.GONE, find<TextView>(R.id.top_disclaimer_text).visibility)
        assertEquals(View.GONE, find<TextView>(R.id.bottom_disclaimer_text).visibility)
        assertEquals(dpToPx(32), (startText.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
    }

    @Test
    fun downloadCheckComesBeforeLoginAndShowsTheStartText() {
        // With both flags set, the download check runs first and clears its flag; login is not
        // reached, so needLogin stays true and no login request is sent.
        view.fragmentLife.needDownloadCheck = true
        view.fragmentLife.needLogin = true
        startText.visibility = View.INVISIBLE
        view.refreshState()
        waitUntil { server.hits("/api/v2/micro_launch_info") == 1 && startText.visibility == View.VISIBLE }
        assertFalse(view.fragmentLife.needDownloadCheck)
        assertTrue(view.fragmentLife.needLogin)
        assertEquals(0, server.hits("/api/v2/login"))
    }

    @Test
    fun loginBranchSyncsALoggedInUserThenStartsTheGame() {
        // When the user is signed in before the refresh, the login branch syncs user info, logs in
        // once, starts the game and clears needLogin.
        signIn()
        view.fragmentLife.needLogin = true
        view.refreshState()
        waitUntil { server.hits("/api/v2/launch") == 1 }
        assertTrue(server.hits("/api/v2/user_info") >= 1)
        assertEquals(1, server.hits("/api/v2/login"))
        assertFalse(view.fragmentLife.needLogin)
    }

    @Test
    fun tappingLoginSignsInAndStartsTheGame() {
        view.refreshState()
        // A tap on the login area signs in, fetches launch info and then launches.
        find<FrameLayout>(R.id.mini_go_login).performClick()
        waitUntil { server.hits("/api/v2/launch") == 1 }
        assertEquals(1, server.hits("/api/v2/login"))
        assertEquals(1, server.hits("/api/v2/micro_launch_info"))
    }

    @Test
    fun speedTestStagesShowProgress() {
        // Bandwidth detection hides the start text and shows the progress block with the reported
        // percentage; moving on to queuing hides the block.
        launcher.report(LauncherStatus.BANDWIDTH_DETECTING, 40, LauncherStatus.BANDWIDTH_DETECTING, 0, "")
        assertEquals(View.INVISIBLE, startText.visibility)
        assertEquals(View.VISIBLE, find<View>(R.id.mini_game_start).visibility)
        assertEquals(40, find<ProgressBar>(R.id.mini_start_progress).progress)
        assertEquals(activity.getString(R.string.gaming_speed_testing), find<TextView>(R.id.mini_start_desc).text.toString())
        launcher.report(LauncherStatus.QUEUING, 100, LauncherStatus.QUEUING, 0, "")
        assertEquals(View.GONE, find<View>(R.id.mini_game_start).visibility)
    }

    @Test
    fun failureCodes() {
        // Resets the start text and toasts before each failure, so every case is judged on its
        // own.
        fun fail(stage: LauncherStatus, code: Int, msg: String) {
            startText.visibility = View.INVISIBLE
            ShadowToast.reset()
            launcher.report(LauncherStatus.FAIL, 0, stage, code, msg)
        }
        // A retry-coded failure while queuing changes nothing and shows no toast.
        fail(LauncherStatus.QUEUING, GameLauncher.CODE_RETRY, "queued")
        assertEquals(View.INVISIBLE, startText.visibility)
        assertNull(ShadowToast.getLatestToast())

        // The same code while pending shows the start text again and toasts the empty message.
        fail(LauncherStatus.PENDING, GameLauncher.CODE_RETRY, "")
        assertEquals(View.VISIBLE, startText.visibility)
        assertEquals("", ShadowToast.getTextOfLatestToast())

        // Code 1001 toasts only when there is a message, and it leaves the start text hidden.
        fail(LauncherStatus.PENDING, 1001, "")
        assertNull(ShadowToast.getLatestToast())
        fail(LauncherStatus.PENDING, 1001, "no time")
        assertEquals("no time", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, startText.visibility)

        // For a signed-in user, code 1208 shows the start text and refetches user info.
        signIn()
        fail(LauncherStatus.PENDING, 1208, "")
        assertEquals(View.VISIBLE, startText.visibility)
        waitUntil { server.hits("/api/v2/user_info") >= 1 }

        startText.visibility = View.INVISIBLE
        val result = GameLauncher.LaunchResult().apply {
            status = LauncherStatus.PENDING; code = 1208; callbackHolder = GameLauncher.CallbackHolder()
        }
        // A 1208 failure that carries a callback holder keeps the start text hidden until the
        // callback runs.
        view.onLauncherStatus(LauncherStatus.FAIL, 0, result)
        assertEquals(View.INVISIBLE, startText.visibility)
        result.callbackHolder.callback.onCallback()
        assertEquals(View.VISIBLE, startText.visibility)
    }

    /**
     * Records every top-toast message, shown or hidden.
     */
    class ToastCatcher {
        val toasts = mutableListOf<String>()

        @Subscribe("test")
        fun on(e: TopToastEvent) {
            toasts.add(e.msg)
        }
    }

    @Test
    fun busEventsAndLoginUntilDetached() {
        val catcher = ToastCatcher().also { EventBus.instance.register(it) }
        // Before config is loaded, the free-time toast passes through.
        EventBus.instance.post(ResponseTopToast("free", 1000, true, 4, 1))
        assertEquals(listOf("free"), catcher.toasts)
        // Once the skip switch is loaded, the same free-time toast is dropped while another kind
        // still passes.
        server.miniConfig["skip_free_time_exhausted_toast"] = true
        view.refreshState()
        waitUntil { server.hits("/api/v1/micro_configs") == 1 && MiniConfig.loaded }
        EventBus.instance.post(ResponseTopToast("free", 1000, true, 4, 1))
        EventBus.instance.post(ResponseTopToast("vip", 1000, true, 3, 2))
        assertEquals(listOf("free", "vip"), catcher.toasts)

        startText.visibility = View.INVISIBLE
        // GameStopEvent brings the start text back.
        EventBus.instance.post(GameStopEvent())
        assertEquals(View.VISIBLE, startText.visibility)

        // UpgradeEvent makes the view check the app version.
        EventBus.instance.post(UpgradeEvent())
        waitUntil { server.hits("/api/v2/app_version") == 1 }

        signIn()
        // Signing in makes the view fetch micro configs a second time.
        waitUntil { server.hits("/api/v1/micro_configs") == 2 }

        // Replacing the content view detaches this view, which must then be unregistered from both
        // the bus and the launcher.
        activity.setContentView(View(activity))
        assertFalse(EventBus.instance.delegates.contains(view))
        assertFalse(launcher.listeners.contains(view))
    }

    @Test
    fun disclaimerMarginsFollowOrientation() {
        // Landscape qualifiers make a new view place its bottom disclaimer 90dp from the left at
        // 78% of the screen width, with no top margin on the top disclaimer.
        RuntimeEnvironment.setQualifiers("+land")
        val land = MiniQuickView(activity).also { activity.setContentView(it) }
        val bottom = land.findViewById<View>(R.id.bottom_disclaimer_text)!!.layoutParams as ViewGroup.MarginLayoutParams
        val width = activity.resources.displayMetrics.widthPixels
        assertEquals(dpToPx(90), bottom.leftMargin)
        // The width is truncated to an int; for a 320 px screen, 320 × 0.78 = 249.6 becomes 249.
        assertEquals((width * 0.78).toInt(), bottom.width)
        assertEquals(0, (land.findViewById<View>(R.id.top_disclaimer_text)!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin)

        // After a layout change to bounds 0,0,100,200, the bottom disclaimer takes the full screen
        // width and has no right margin.
        land.onLayoutChange(land, 0, 0, 100, 200, 0, 0, 0, 0)
        assertEquals(0, bottom.rightMargin)
        assertEquals(width, bottom.width)
    }
}
