/*
 * Robolectric tests for the EnhanceWebView overlay that call its web and chrome clients directly
 * and read results from shadows, so no page is really fetched. They cover data loads against the
 * base URL, the progress view, the error layout and reload, pay schemes handed to other apps, JS
 * alerts, taps that hide the keyboard before the overlay, and padding by orientation.
 */
package app.enhance.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JsResult
import app.env.EnvConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EnhanceWebViewTest {

    /**
     * Field initializers run for each test instance, so every test gets its own activity and
     * overlay.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val overlay = EnhanceWebView(activity).also { activity.setContentView(it) }
    /**
     * A getter, so every read fetches the client the shadow holds now.
     */
    private val client get() = shadowOf(overlay.webView).webViewClient as EnhanceWebView.WebClient

    @Test
    fun loadDataLoadsHtmlAgainstTheBaseUrl() {
        // Nothing is fetched; the test only reads the loadDataWithBaseURL call that the shadow
        // recorded.
        EnvConfig.current.baseUrl = "http://127.0.0.1:9/"
        overlay.loadData("<p>hi</p>")
        val data = shadowOf(overlay.webView).lastLoadDataWithBaseURL
        assertEquals("http://127.0.0.1:9/?seq=100", data.baseUrl)
        assertEquals("<p>hi</p>", data.data)
        assertEquals("", overlay.url)
    }

    @Test
    fun progressShowsWhileAPageLoads() {
        // The client callbacks are called by hand, because Robolectric's WebView does not load
        // pages.
        client.onPageStarted(overlay.webView, "http://a/", null)
        assertEquals(View.VISIBLE, overlay.progressView.visibility)
        client.onPageFinished(overlay.webView, "http://a/")
        assertEquals(View.GONE, overlay.progressView.visibility)
    }

    @Test
    fun onlyAFailureOfTheCurrentUrlShowsTheErrorAndReloadLoadsUrlAgain() {
        assertFalse(client.shouldOverrideUrlLoading(overlay.webView, "http://a/page"))
        // A failure of some other URL, such as an image, must leave the error layout hidden.
        @Suppress("DEPRECATION")
        client.onReceivedError(overlay.webView, -2, "x", "http://a/other.png")
        assertEquals(View.GONE, overlay.errorLayout.visibility)
        // The same error for the current page shows it.
        @Suppress("DEPRECATION")
        client.onReceivedError(overlay.webView, -2, "x", "http://a/page")
        assertEquals(View.VISIBLE, overlay.errorLayout.visibility)

        // Reload loads overlay.url, so it is set before the click.
        overlay.url = "http://a/page"
        overlay.findViewById<View>(com.netease.android.cloudgame.enhance.R.id.enhance_webview_layout_error_reload)!!.performClick()
        assertEquals("http://a/page", shadowOf(overlay.webView).lastLoadedUrl)
        // A new page start hides the error layout again.
        client.onPageStarted(overlay.webView, "http://a/page", null)
        assertEquals(View.GONE, overlay.errorLayout.visibility)
    }

    @Test
    fun aFailedFirstPageLoadedDirectlyShowsTheError() {
        // Loaded straight on the WebView, so shouldOverrideUrlLoading never sees it; the error
        // must still show for this first page.
        overlay.url = "http://a/first"
        overlay.webView.loadUrl(overlay.url)
        client.onPageStarted(overlay.webView, "http://a/first", null)
        @Suppress("DEPRECATION")
        client.onReceivedError(overlay.webView, -2, "x", "http://a/first")
        assertEquals(View.VISIBLE, overlay.errorLayout.visibility)
    }

    @Test
    fun payUrlsGoToAnotherApp() {
        // Each pay scheme must be claimed by the client and passed on as an ACTION_VIEW intent
        // carrying the exact URL.
        for (url in listOf("weixin://wap/pay?a=1", "alipays://platformapi/startApp?b=2")) {
            assertTrue(client.shouldOverrideUrlLoading(overlay.webView, url))
            // nextStartedActivity removes what it returns, so each pass checks its own intent.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun jsAlertIsConfirmedAndToasted() {
        var confirmed = false
        // The lambda becomes the JsResult's receiver, which runs once the result is confirmed or
        // cancelled.
        val result = JsResult { confirmed = true }
        // A fresh ChromeClient is enough; returning true claims the alert.
        assertTrue(EnhanceWebView.ChromeClient().onJsAlert(overlay.webView, "http://a/", "hello", result))
        assertTrue(confirmed)
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapOutsideHidesTheKeyboardFirstThenTheOverlay() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val input = android.widget.EditText(activity).also { overlay.addView(it) }
        // The EditText needs focus before the keyboard is forced up.
        assertTrue(input.requestFocus())
        @Suppress("DEPRECATION") imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        // Runs pending main-looper work so the shadow input manager records the keyboard as shown.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shadowOf(imm).isSoftInputVisible)
        // With the keyboard up, a tap is used up hiding it, so the overlay must stay.
        overlay.performClick()
        assertFalse(shadowOf(imm).isSoftInputVisible)
        assertEquals(View.VISIBLE, overlay.visibility)

        // With the keyboard already down, the next tap hides the overlay.
        overlay.performClick()
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun paddingFollowsOrientation() {
        // layout sets the size the padding rule reads: in portrait the left padding uses
        // topPadding, in landscape sidePadding, while the top keeps topPadding.
        overlay.layout(0, 0, 1080, 1920)
        assertEquals(overlay.topPadding, overlay.paddingLeft)
        overlay.layout(0, 0, 1920, 1080)
        assertEquals(overlay.sidePadding, overlay.paddingLeft)
        assertEquals(overlay.topPadding, overlay.paddingTop)
    }
}
