/*
 * Pins down the rules the user panel applies once data arrives, using the test object itself as a
 * bus subscriber that collects only shown toast messages. The panel can be rendered directly by
 * pushing a UserInfoResponse into the account service's user-info holder, without waiting on the
 * server. Config switches are set on the server and picked up through fetchData, and waitUntil
 * polls MiniConfigStore until the new value is visible before anything is rendered. The cg.account
 * property chooses which account SignIn uses, and tearDown clears it.
 */
package app.mini

import android.os.Looper
import android.view.View
import app.core.ServiceLocator
import app.core.service.SignIn
import app.event.EventBus
import app.event.Subscribe
import app.storage.Prefs
import app.stub.ApiServer
import cloud.gaming.client.core.account.multibox.MultiBoxUserStore
import cloud.gaming.client.core.plugin.export.event.TopToastEvent
import cloud.gaming.client.core.plugin.export.service.AccountDataService
import cloud.gaming.client.core.plugin.export.service.AccountService
import cloud.gaming.client.core.setting.MiniConfigStore
import com.netease.android.cloud.push.data.ResponseTopToast
import com.netease.android.cloudgame.activity.HomeActivity
import com.netease.android.cloudgame.config.MiniConfig
import com.netease.android.cloudgame.libapp.R
import com.netease.android.cloudgame.mini.UserInfoView
import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.hits
import testing.startServer
import testing.waitUntil

/** The rules the panel's jobs rest on: display modes, toast skips and limits, login flags, multi-boxing. */
@RunWith(RobolectricTestRunner::class)
class UserInfoRulesTest {

    private lateinit var server: ApiServer
    /**
     * Only messages of shown toasts; on ignores hide events.
     */
    private val toasts = mutableListOf<String>()

    @Subscribe("test")
    fun on(e: TopToastEvent) {
        if (e.show) toasts.add(e.msg)
    }

    @Before
    fun setUp() {
        server = startServer()
        MiniConfig.loaded = false
        MiniConfigStore.put("mini", JSONObject())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("cg.account")
    }

    private fun start(): UserInfoView {
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Registering the test object makes its on method a subscriber.
        EventBus.instance.register(this)
        return a.findViewById(R.id.app_user_info)!!
    }

    private fun login(v: UserInfoView, account: String = "player") {
        System.setProperty("cg.account", account)
        SignIn.signIn(null)
        waitUntil { v.binding!!.miniAccount.text == account }
    }

    /** Lets answers in flight arrive. */
    private fun settle() {
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Sets the user info directly, so the panel re-renders from these flags with no network round
     * trip; userId is always u1.
     */
    private fun render(vip: Boolean = false, miniVip: Boolean = false) =
        ServiceLocator.getNamedService("account", AccountDataService::class.java).getUserInfoHolder().userInfo
            .setValue(UserInfoResponse().apply { userId = "u1"; account = "p"; isVip = vip; isMiniVip = miniVip })

    /**
     * Maps each view to whether it is VISIBLE, so a pattern of rows can be compared as one list.
     */
    private fun shown(vararg views: View) = views.map { it.visibility == View.VISIBLE }

    @Test
    fun displayModesSelectTheRows() {
        val v = start()
        val b = v.binding!!
        server.miniConfig["time_mode"] = "subscribe"
        v.fetchData()
        // Rendering before the mode is stored would apply the old mode, hence the wait.
        waitUntil { MiniConfigStore.isSubscribeMode() }
        render()
        // In subscribe mode a non-VIP user sees the non-VIP flag and the VIP row, but no free-time
        // row and no VIP icon.
        assertEquals(listOf(true, true, false, false), shown(b.miniFlagNonVipLayout, b.miniVipLayout, b.miniNoPayFreeTimeLayout, b.miniIconVip))
        assertEquals("未开通", b.miniVipTime.text.toString())

        server.miniConfig["time_mode"] = ""
        v.fetchData()
        waitUntil { !MiniConfigStore.isSubscribeMode() }
        render(miniVip = true)
        // Outside subscribe mode a mini VIP gets the VIP row and icon, while a plain user gets
        // only the no-pay free-time row.
        assertEquals(listOf(false, true, false, true, false), shown(b.miniFlagNonVipLayout, b.miniVipLayout, b.miniNoPayFreeTimeLayout, b.miniIconVip, b.miniFlagVipLayout))
        render()
        assertEquals(listOf(false, false, true), shown(b.miniFreeTimeLayout, b.miniVipLayout, b.miniNoPayFreeTimeLayout))
    }

    @Test
    fun inGameToastsAreDroppedByTheSkipRules() {
        val v = start()
        server.miniConfig["skip_free_time_exhausted_toast"] = true
        v.fetchData()
        waitUntil { MiniConfigStore.skipFreeTimeExhaustedToast() }
        // Only "pay" may come through: the others are dropped by the skip switch, by an empty
        // message, by a zero in the second field or by false in the third.
        listOf(ResponseTopToast("free", 1000, true, 4, 1), ResponseTopToast("", 1000, true, 1, 0),
            ResponseTopToast("zero", 0, true, 1, 0), ResponseTopToast("outside", 1000, false, 1, 0),
            ResponseTopToast("pay", 1000, true, 4, 3)).forEach { EventBus.instance.post(it) }
        assertEquals(listOf("pay"), toasts)
    }

    @Test
    fun loginFlagsAreKeptPerUser() {
        val v = start()
        // A user's first login brings a new-user toast; logging out and back in as the same user
        // brings none, and a different account gets its own, so two in total.
        login(v)
        waitUntil { toasts.size == 1 }
        ServiceLocator.get(AccountService::class.java).logout()
        login(v)
        login(v, "second")
        waitUntil { toasts.size == 2 }
        settle()
        assertEquals(2, toasts.count { it.startsWith("欢迎新用户") })
    }

    @Test
    fun dailyToastNeedsCountUnderLimit() {
        // Marks u1 as having logged in before, so only the daily toast is possible.
        Prefs.putBoolean("SP_MINI_FIRST_LOGINu1", false)
        // A count of 3 yields no toast and a count of 2 does, so 3 is at or above the limit.
        server.loginConfig["dailyAwardCount"] = "3"
        val v = start()
        login(v)
        waitUntil { server.hits("/api/v2/micro_login_config") >= 1 }
        settle()
        assertEquals(emptyList<String>(), toasts)

        // Clearing the last-login date makes the next login count as a new day.
        Prefs.prefs.edit().putString("SP_MINI_LAST_LOGIN_DATEu1", "").apply()
        server.loginConfig["dailyAwardCount"] = "2"
        ServiceLocator.get(AccountService::class.java).logout()
        login(v)
        waitUntil { toasts.any { it.startsWith("今日登录") } }
    }

    @Test
    fun multiBoxingCountsTheOtherStoredUsers() {
        server.miniConfig["support_multiboxing_switch"] = true
        val v = start()
        val b = v.binding!!
        login(v)
        settle()
        // With no other stored users, neither the guide nor the button shows.
        assertEquals(listOf(false, false), shown(b.miniUserInfoMultiBoxingGuideLayout!!, b.miniMultiBoxing!!))
        // One stored user besides the current one is enough to show the guide.
        MultiBoxUserStore.addUser(v.context, "u9")
        v.fetchData()
        waitUntil { b.miniUserInfoMultiBoxingGuideLayout!!.visibility == View.VISIBLE }
        // Once the guide is marked shown, only the button remains.
        MultiBoxUserStore.setGuideShown(v.context)
        v.fetchData()
        waitUntil { shown(b.miniUserInfoMultiBoxingGuideLayout!!, b.miniMultiBoxing!!) == listOf(false, true) }
    }
}
