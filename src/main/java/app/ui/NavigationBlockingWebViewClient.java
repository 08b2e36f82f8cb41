/*
 * Returns true for every URL, so the WebView handles no navigation itself.
 */
package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class NavigationBlockingWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }
}
