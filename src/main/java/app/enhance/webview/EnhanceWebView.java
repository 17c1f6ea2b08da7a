/*
 * Shows web content in a dimmed, padded overlay made of a WebView, a progress view and an error
 * layout, all inflated in the constructor, which also configures the WebView and installs both
 * clients. WebClient keeps loading, hasError and currentUrl in step with page start, finish, error
 * and navigation callbacks, and after each change it updates both views and makes the overlay
 * visible. JavaScript alerts become toasts, and two deep-link schemes are handed to other apps.
 * Each layout pass picks the padding from whether the view is taller than wide.
 */
package app.enhance.webview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.netease.android.cloudgame.enhance.R;

import app.env.EnvConfig;
import app.log.LogUtil;
import ui.util.Toasts;

public final class EnhanceWebView extends RelativeLayout {

    public WebView webView;
    public View progressView;
    public View errorLayout;

    public boolean isVertical = false;
    /**
     * Both paddings are in dp, converted with the system density, so at density 2.0 the sides get
     * 256 px and the top and bottom 48 px.
     */
    public int sidePadding = (int)(128 * Resources.getSystem().getDisplayMetrics().density);
    public int topPadding = (int)(24 * Resources.getSystem().getDisplayMetrics().density);

    /**
     * Target of the error layout's reload button; loadData sets it to empty, which turns reload
     * into a no-op.
     */
    public String url;

    public static final class ChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // title is not used
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirming at once lets the page's alert() return without a dialog, and returning
            // true keeps WebView from showing its own.
            result.confirm();
            if (view.getContext() != null) {
                Toasts.showToast(message);
            }
            return true;
        }
    }

    public final class WebClient extends WebViewClient {

        /**
         * onPageStarted resets hasError and sets loading, onPageFinished clears loading, and only
         * an error on currentUrl sets hasError, so both views follow the latest load.
         */
        public boolean hasError;
        public boolean loading;
        public String currentUrl;

        public final void updateVisibility() {
            if (progressView != null && errorLayout != null) {
                progressView.setVisibility(loading ? VISIBLE : GONE);
                errorLayout.setVisibility(hasError ? VISIBLE : GONE);
                // Called from every page and error callback, so when both views exist each load
                // also reveals the overlay itself, even after a tap hid it.
                setVisibility(VISIBLE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtil.error("WebViewUtils", "ssl error: " + error);
            // Cancelling refuses the connection, so a page with a certificate error fails to load.
            handler.cancel();
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Form data is re-posted every time, without asking.
            resend.sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loading = false;
            updateVisibility();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clearing hasError here hides the error layout again when a reload starts.
            hasError = false;
            loading = true;
            currentUrl = url;
            updateVisibility();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only failures of the URL last started or passed through shouldOverrideUrlLoading
            // raise the error layout. Errors with an empty URL and sub-resource failures are ignored.
            if (TextUtils.isEmpty(failingUrl) || !failingUrl.equals(currentUrl)) {
                return;
            }
            hasError = true;
            updateVisibility();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            String failingUrl = request.getUrl().toString();
            if (TextUtils.isEmpty(failingUrl) || !failingUrl.equals(currentUrl)) {
                return;
            }
            hasError = true;
            updateVisibility();
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Context context = view.getContext();
            // Stored before the context check so that an error on the redirected URL still matches
            // currentUrl in onReceivedError.
            this.currentUrl = url;
            if (context == null) {
                return false;
            }
            // 微信支付
            if (url.startsWith("weixin://wap/pay?")){
                // Both schemes open through a plain ACTION_VIEW intent; if no activity can handle
                // it the exception is swallowed, and returning true still stops the WebView from
                // loading the URL itself.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // no op
                }
                return true;
            }
            // 支付宝支付
            if (url.startsWith("alipays://platformapi/startApp?")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // no op
                }
                return true;
            }

            return false;
        }
    }

    public EnhanceWebView(Context context) {
        super(context);

        setBackgroundColor(0x99000000);
        setPadding(sidePadding, topPadding, sidePadding, topPadding);

        LayoutInflater.from(context).inflate(R.layout.enhance_webview_view_layout, this);

        webView = findViewById(R.id.enhance_webview_layout_webview);

        progressView = findViewById(R.id.enhance_webview_layout_progress);
        errorLayout = findViewById(R.id.enhance_webview_layout_error_layout);

        // Reloads the stored url; nothing happens while it is null or empty.
        findViewById(R.id.enhance_webview_layout_error_reload).setOnClickListener(v -> {
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
        });

        if (webView != null) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(true);
            settings.setDomStorageEnabled(true);
            settings.setDisplayZoomControls(false);
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccess(true);

            // 开启app缓存
            settings.setAppCacheEnabled(true);
            settings.setAppCachePath(getContext().getCacheDir().toString());

            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDefaultTextEncodingName("utf-8");

            // 设置第三方cookie
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            settings.setSupportZoom(false);

            // 在 UserAgent 追加字符
            String userAgent = settings.getUserAgentString();
            // Pages receive the default agent string followed by a space and this token.
            settings.setUserAgentString(userAgent + " NCGRuntime");

            webView.setWebChromeClient(new ChromeClient());
            webView.setWebViewClient(new WebClient());
        }

        // A tap on the overlay first tries to close the soft keyboard of the focused child; only
        // when no keyboard was hidden does it hide the overlay, so with the keyboard up closing
        // takes two taps.
        setOnClickListener(v -> {
            View focused = getFocusedChild();
            boolean keyboardHidden = false;
            // 尝试隐藏软键盘
            if (focused != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboardHidden = inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                focused.clearFocus();
            }
            // 若显示就隐藏自己
            if (!keyboardHidden) {
                setVisibility(GONE);
            }
        });
        webView.setOnClickListener(v -> {
            // 防止穿透到底层
        });
    }

    public final void loadData(String data) {
        url = "";

        // The HTML is loaded as UTF-8 with the configured base URL plus a query as its origin, so
        // relative links resolve against that address.
        webView.loadDataWithBaseURL(EnvConfig.current.baseUrl + "?seq=100",
                data, "text/html", "utf-8", null);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A width smaller than the height counts as vertical; a 1080 by 1920 layout, for example,
        // is vertical.
        setOrientation(r - l < b - t);
    }

    public final void setOrientation(boolean isVertical) {
        if (this.isVertical == isVertical) {
            // 防止重复性、无意义地setPadding
            return;
        }
        this.isVertical = isVertical;

        // Vertical mode puts topPadding on all four sides, e.g. 48 px each at density 2.0 instead
        // of 256 px at the sides; isVertical starts false to match the constructor's landscape
        // padding, so the first landscape layout returns early.
        int l = isVertical ? topPadding : sidePadding;
        int r = isVertical ? topPadding : sidePadding;
        setPadding(l, topPadding, r, topPadding);
    }


}
