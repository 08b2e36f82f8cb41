/*
 * Runs a WebViewRunnable when the WebView reports its visual state callback as complete; the
 * request id passed to onComplete is not used.
 */
package app.ui;

import android.webkit.WebView;

public final class VisualStateCompletion extends WebView.VisualStateCallback {
    public final WebViewRunnable callback;

    public VisualStateCompletion(WebViewRunnable webViewRunnable) {
        this.callback = webViewRunnable;
    }

    @Override
    public final void onComplete(long j) {
        this.callback.run();
    }
}
