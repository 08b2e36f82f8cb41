/*
 * Quick-panel runnable chosen by mode. Mode 0 moves focus to a usable key view. Mode 1 encodes
 * content as a QR bitmap and hands it to the UI thread. Any other mode reports a failed encode,
 * and mode 1 posts such a task on a WriterException.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;


import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.WriterException;

public final class QrCodeRunnable implements Runnable {
    public final int mode;
    public final QuickPanelView screen;
    public final String content;

    public QrCodeRunnable(QuickPanelView screen, String content, int mode) {
        this.mode = mode;
        this.screen = screen;
        this.content = content;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                QuickPanelView view = screen;
                LinkedHashMap<String, View> views = view.keyViews;
                // Nothing is focused once the panel is released or its host is not ready.
                if (!view.released && view.host.isReady()) {
                    View target = views.get(content);
                    // A view counts as usable only if it is enabled and shown. The view keyed by
                    // content wins; otherwise the first usable view in view.mode order is taken.
                    if (target != null && target.isEnabled() && target.isShown()) {
                    } else {
                        target = null;
                        Iterator<String> modeIterator = view.mode.iterator();
                        while (modeIterator.hasNext()) {
                            View candidate = views.get(modeIterator.next());
                            if (candidate != null && candidate.isEnabled() && candidate.isShown()) {
                                target = candidate;
                                break;
                            }
                        }
                    }
                    // When no candidate is usable, the phone-end key and then phone-restart are
                    // tried. The final check still requires enabled and shown, so focus may stay
                    // where it is.
                    if (target == null) {
                        target = views.get("phone-end");
                    }
                    if (target == null) {
                        target = views.get("phone-restart");
                    }
                    if (target != null && target.isEnabled() && target.isShown()) {
                        target.requestFocus();
                    }
                }
                return;
            case 1:
                Activity activity = screen.context;
                try {
                    Map<EncodeHintType, Object> hints = Collections.singletonMap(EncodeHintType.MARGIN, 2);
                    // A width and height of 0 let ZXing size the matrix to the code itself,
                    // including the 2-module margin from the hints.
                    BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
                    // Each module is drawn as an 8x8 block of pixels.
                    int scale = 8;
                    // The side is the matrix width times 8. For example, a width of 29 gives a 232 px square.
                    int size = matrix.getWidth() * scale;
                    int[] pixels = new int[size * size];
                    for (int y = 0; y < size; ++y) {
                        for (int x = 0; x < size; ++x) {
                            int px = x / scale;
                            int py = y / scale;
                            // Each pixel finds its module by integer division, so pixels 0 to 7 of
                            // a row all map to module 0.
                            pixels[y * size + x] = matrix.get(px, py) ? -16777216 : -1;
                        }
                    }
                    Bitmap qr = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
                    activity.runOnUiThread(new DispatchTask4(screen, content, qr, 12));
                } catch (WriterException e) {
                    activity.runOnUiThread(new QrCodeRunnable(screen, content, 2));
                }
                return;
            default:
                QuickPanelView panel = screen;
                // The message shows only if this content is still the latest QR text, so a failure
                // for an older text stays silent.
                if (!panel.released && content.equals(panel.lastQrText)) {
                    Toaster.forActivity(panel.context).enqueue("二维码生成失败，请打开局域网地址", 2);
                }
        }
    }
}
