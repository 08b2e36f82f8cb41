/*
 * Deferred call that passes the owner's pageBridge, a WebView and a timestamp to
 * LicensePage.showLicenseIfCurrent, which decides from the timestamp whether to show the license.
 */
package app.ui;

import android.webkit.WebView;

public final class WebViewRunnable implements Runnable {
   public final AboutPageClient owner;
   public final WebView view;
   public final long timestamp;
   public final int kind;

   public WebViewRunnable(AboutPageClient owner, WebView view, long timestamp, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.view = view;
      this.timestamp = timestamp;
   }

   @Override
   public final void run() {
      // Both kind values make the same call, so kind does not change the behavior.
      switch(this.kind) {
         case 0:
            long frameTime = this.timestamp;
            LicensePage.showLicenseIfCurrent(this.owner.pageBridge, this.view, frameTime);
            return;
         default:
            long timestamp = this.timestamp;
            LicensePage.showLicenseIfCurrent(this.owner.pageBridge, this.view, timestamp);
      }
   }
}
