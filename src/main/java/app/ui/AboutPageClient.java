/*
 * Routes every resource load and link click of the about WebView through a LicensePage bridge. GET
 * loads get the bridge's license response and other methods an empty one, while a click to the
 * about index page hides the license. Once the license page finishes, a WebViewRunnable carrying
 * the bridge's load token is scheduled: through a visual-state callback on API 23 and later, and
 * as an animation-frame post before that.
 */
package app.ui;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;

import app.reflect.ReflectionCache;

public final class AboutPageClient extends WebViewClient {
    public final LicensePage pageBridge;
    public final LicensePage requestBridge;

    public AboutPageClient(LicensePage bridge) {
        this.requestBridge = bridge;
        // Both fields point at the same bridge; the string-based callbacks use pageBridge and the
        // request-based ones use requestBridge.
        this.pageBridge = bridge;
    }

    @Override public final WebResourceResponse shouldInterceptRequest(WebView w, String u) {
        return LicensePage.licenseResponse(pageBridge, u);
    }
    @Override public final WebResourceResponse shouldInterceptRequest(WebView w, WebResourceRequest r) {
        return "GET".equals(r.getMethod())
            ? LicensePage.licenseResponse(requestBridge, r.getUrl().toString())
            : LicensePage.emptyResponse();
    }
    @Override public final boolean shouldOverrideUrlLoading(WebView w, String u) {
        if ("https://quiet-tv.invalid/about/index.html".equals(u)) pageBridge.hideLicense();
        // Returning true stops the WebView from loading any clicked URL itself, the index page
        // included.
        return true;
    }
    @Override public final boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
        if ("https://quiet-tv.invalid/about/index.html".equals(r.getUrl().toString())) requestBridge.hideLicense();
        return true;
    }
    @Override public final void onPageFinished(WebView w, String u) {
        if (!"https://quiet-tv.invalid/about/license.html".equals(u)) return;
        long token = pageBridge.loadToken;
        if (Build.VERSION.SDK_INT >= 23)
            DeviceInfo.postVisualStateCallback(w, token, new WebViewRunnable(this, w, token, 0));
        else {
            WebViewRunnable fallback = new WebViewRunnable(this, w, token, 1);
            Field field = ReflectionCache.cachedField;
            w.postOnAnimation(fallback);
        }
    }
}
