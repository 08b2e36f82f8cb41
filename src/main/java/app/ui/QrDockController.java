/*
 * Drives a sheet dialog that shows phone-pairing status and a scannable QR code. refresh reads the
 * PairingManager state, sets the status text, hint and action visibility, and builds the
 * connection link while the state is waiting or connected. The QR bitmap is re-encoded only when
 * that link text changes. dismiss runs release first, then closes the dialog without firing its
 * dismiss listener. release detaches both listeners, frees the bitmap, resets the cached text and
 * state, and returns focus to the saved view. refresh assumes statusText and hintView are set
 * whenever sheet is non-null.
 */
package app.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;

import java.util.Collections;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;

public final class QrDockController {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HostActivity context;
    public final PairingManager connection;
    public TextView statusText;
    public AlphaFadeView hintView;
    public RoundedImageView qrImage;
    /**
     * Holds the text currently encoded in qrBitmap. An empty string means no QR code is shown, and
     * refresh compares against this value to skip re-encoding.
     */
    public String lastQrText = "";
    public SheetDialog sheet;
    public View focusView;
    public android.graphics.Bitmap qrBitmap;
    public String appName;
    public String label;
    public AppActionTask state;
   /**
    * Removed from the pairing manager's queued collection in release.
    */
   public final ControllerActionTask preferenceListener = new ControllerActionTask(this, 0);
   public final PrefsChangeListener prefChangeListener;
    public final SharedPreferences prefs;

   public QrDockController(HostActivity context) {
      this.prefChangeListener = new PrefsChangeListener(1, this);
      this.context = context;
      this.connection = PairingManager.getInstance(context);
      // The preferences file is "dock", opened with mode 0 (private). release unregisters
      // prefChangeListener from it.
      this.prefs = context.getSharedPreferences("dock", 0);
   }

    public final void dismiss() {
      if (this.sheet != null) {
      // The dialog is captured first because release sets sheet to null.
      android.app.Dialog dialog = this.sheet.dialog;
         this.release();
         // The listener is removed so this programmatic close does not trigger it; release has
         // already done the cleanup.
         dialog.setOnDismissListener(null);
         dialog.dismiss();
      }
   }

    public final void release() {
      // A null sheet makes repeated release calls do nothing.
      if (this.sheet != null) {
         this.sheet = null;
         this.connection.queued.remove(this.preferenceListener);
         this.prefs.unregisterOnSharedPreferenceChangeListener(this.prefChangeListener);
         if (this.qrImage != null) {
            // The drawable is cleared before recycling so the view never draws a recycled bitmap.
            this.qrImage.setImageDrawable(null);
         }

         if (this.qrBitmap != null) {
            this.qrBitmap.recycle();
            this.qrBitmap = null;
         }

         // Resetting the text forces the next refresh to encode again, even when the link is
         // unchanged.
         this.lastQrText = "";
         this.state = null;
         // Focus is only requested if the saved view is still attached to a window.
         if (this.focusView != null && this.focusView.getWindowToken() != null) {
            this.focusView.requestFocus();
         }

         this.focusView = null;
      }
   }

    public final void refresh() {
      PairingManager mgr = this.connection;
      if (this.sheet != null) {
          String state = mgr.getState();
          // The QR code is shown both while waiting for a scan and once connected.
          boolean connected = "waiting".equals(state) || "connected".equals(state);
         // 0 is VISIBLE and 8 is GONE. The hint is hidden only in the waiting and starting states,
         // and the dialog actions follow it.
         this.hintView.setVisibility(!"waiting".equals(state) && !"starting".equals(state) ? 0 : 8);
         this.sheet.setActionsVisible(this.hintView.getVisibility() == 0);
         // The "error" state shows the manager's own errorMessage. Any state not listed falls
         // through to the connection-expired message.
         this.statusText.setText(
               "connected".equals(state)
                  ? "手机已连接，请在手机保存"
                  : (
                     "waiting".equals(state)
                        ? "等待手机扫码"
                        : (
                           "starting".equals(state)
                              ? "正在生成二维码…"
                              : (
                                 "error".equals(state)
                                    ? mgr.errorMessage
                                    : "连接已失效，请重新连接"
                                 )
                           )
                     )
            );
          String qrText = "";
         if (connected) {
            // A null session gives an empty link prefix. appName is URI-encoded, so "My TV"
            // becomes "My%20TV".
            qrText = ((mgr.session != null
                     ? mgr.session.connectionLink()
                     : "")
                  + "&appRename="
                  + android.net.Uri.encode(this.appName));
         }

         // When the link text is unchanged nothing is redrawn. An empty text clears the old image
         // and skips encoding.
         if (!qrText.equals(this.lastQrText)) {
            this.lastQrText = qrText;
            if (this.qrImage != null) {
               this.qrImage.setImageDrawable(null);
            }

            if (this.qrBitmap != null) {
               this.qrBitmap.recycle();
               this.qrBitmap = null;
            }

            if (!qrText.isEmpty()) {
               try {
                   // Width and height 0 give the matrix at its natural module size plus a 2-module
                   // margin. For example, 21 modules plus 4 margin modules make 25, which is drawn
                   // at 200x200 pixels.
                   BitMatrix matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 0, 0, Collections.singletonMap(EncodeHintType.MARGIN, 2));
                  // Each module is drawn as an 8x8 pixel block.
                  int w = matrix.getWidth() * 8;
                  int[] px = new int[w * w];

                  for(int y = 0; y < w; ++y) {
                     for(int x = 0; x < w; ++x) {
                        // -16777216 is opaque black (0xFF000000) and -1 is opaque white.
                        px[y * w + x] = matrix.get(x / 8, y / 8) ? -16777216 : -1;
                     }
                  }

                  this.qrBitmap = android.graphics.Bitmap.createBitmap(px, w, w, Bitmap.Config.ARGB_8888);
                  this.qrImage.setImageBitmap(this.qrBitmap);
               } catch (WriterException e) {
                  // On encoding failure, the error text, hint and actions are shown, and
                  // lastQrText is cleared so the next refresh tries again.
                  this.statusText.setText("二维码生成失败，请重新连接");
                  this.hintView.setVisibility(0);
                  this.sheet.setActionsVisible(true);
                  this.lastQrText = "";
               }
            }
         }

      }
   }
}
