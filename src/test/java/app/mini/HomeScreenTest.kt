package app.mini

import android.content.pm.ActivityInfo
import android.view.View
import app.AppInit
import app.lifecycle.ActivityTracker
import app.stub.ApiServer
import cloud.gaming.client.core.setting.MiniConfigStore
import com.netease.android.cloudgame.activity.HomeActivity
import com.netease.android.cloudgame.config.MiniConfig
import com.netease.android.cloudgame.libapp.R
import com.netease.android.cloudgame.mini.UserInfoView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.startServer
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startServer()
        MiniConfig.loaded = false
        MiniConfigStore.put("mini", JSONObject())
        AppInit.instance.started = false
    }

    @After
    fun tearDown() {
        server.stop()
        listOf("cg.autoLogin", "cg.loginImpl").forEach { System.clearProperty(it) }
    }

    private fun start() = Robolectric.buildActivity(HomeActivity::class.java).setup()

    private fun panel(a: HomeActivity) = a.findViewById<UserInfoView>(R.id.app_user_info)!!

    @Test
    fun startsLoggedOutPreparedAndReportsTheOpen() {
        val a = start().get()
        val b = panel(a).binding!!
        waitUntil { server.events.containsAll(listOf("mini_open_app", "mini_login")) }
        assertTrue(AppInit.instance.started)
        assertTrue(ActivityTracker.current?.get() === a)
        assertEquals(View.VISIBLE, b.miniGoLogin.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        assertNotNull(b.bg.drawable)
    }
}
