/*
 * Runs one step of an icon upload session. Kind 0 cancels the session. Kind 1 builds a local
 * upload server, renders its URL as a 384x384 QR bitmap and hands both to the main thread, or
 * posts kind 2 on failure. Kind 2 shows the failure text while the dialog exists. Any other kind
 * finishes the session: it notifies pairing observers, runs the session callback and dismisses the
 * dialog. The session object is shared between threads and its lock guards the cancel check.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;


import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.WriterException;

public final class UploadTask implements Runnable {
    public final AvatarUploadSession upload;
    public final int kind;

    public UploadTask(AvatarUploadSession upload, int kind) {
        this.kind = kind;
        this.upload = upload;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                this.upload.cancel();
                return;
            case 1:
                AvatarUploadSession upload = this.upload;
                UploadServer server = null;
                try {
                    // The app check runs first; an IOException from it reaches the catch below
                    // like any other setup failure.
                    AppUtils.checkApp(upload.activity, upload.serverUrl);
                    // The metadata caps uploads at 2097152 bytes (2 MiB), the same limit given to
                    // the server.
                    String packageInfoJson = new JSONObject().put("mode", "icon").put("label", upload.sessionId)
                            .put("shape", upload.platform)
                            .put("shapes", new JSONArray(Arrays.asList(IconPackManifest.shapes)))
                            .put("maxBytes", 2097152L).put("applyOnUpload", true)
                            .toString();
                    DeviceRules rules = new DeviceRules(7, upload);
                    // Port 8765 is tried first.
                    server = new UploadServer(upload.sessionToken, 8765,
                            new AssetStreamSource2(upload, 0), rules,
                            2097152L, packageInfoJson, false);
                    try {
                        server.applyTimeout();
                    } catch (IOException e) {
                        // The first server is stopped before the retry, so it releases what it
                        // held.
                        server.stop();
                        // Fixed port unavailable, let the system pick one
                        server = new UploadServer(upload.sessionToken, 0,
                                new AssetStreamSource2(upload, 1), rules,
                                2097152L, packageInfoJson, false);
                        server.applyTimeout();
                    }
                    // The QR code fills 384x384 pixels with a one-module quiet margin.
                    BitMatrix matrix = new QRCodeWriter().encode(server.getUploadUrl(), BarcodeFormat.QR_CODE, 384, 384,
                            Collections.singletonMap(EncodeHintType.MARGIN, 1));
                    // 147456 is 384 × 384, one ARGB int per pixel in row-major order.
                    int[] pixels = new int[147456];
                    for (int i = 0; i < 384; i++) {
                        for (int i2 = 0; i2 < 384; i2++) {
                            // Set modules become opaque black and the rest opaque white. matrix.get
                            // takes the column first, then the row.
                            pixels[(i * 384) + i2] = matrix.get(i2, i) ? -16777216 : -1;
                        }
                    }
                    Bitmap bitmap = Bitmap.createBitmap(pixels, 384, 384, Bitmap.Config.ARGB_8888);
                    // Checking under the session lock means a cancel that arrived during setup
                    // stops the new server and frees the bitmap instead of publishing it.
                    synchronized(upload) {
                        if (upload.cancelled) {
                            server.stop();
                            bitmap.recycle();
                            return;
                        }
                        upload.pendingUpload = server;
                    }
                    // The bitmap and server are handed to the main thread for display.
                    upload.mainHandler.post(new DispatchTask4(upload, bitmap, server, 19));
                    return;
                } catch (IOException | JSONException | WriterException failure) {
                    // server is null if the failure came before construction; otherwise it is
                    // stopped so nothing stays listening.
                    if (server != null) {
                        server.stop();
                    }
                    upload.mainHandler.post(new UploadTask(upload, 2));
                    return;
                }
            case 2:
                AvatarUploadSession failedUpload = this.upload;
                // The message is set only while the dialog still exists.
                if (failedUpload.dialog != null) {
                    failedUpload.detailText.setText(failedUpload.pickLocalized("无法开启上传，请检查网络与应用状态后重新打开", "Unable to start upload. Check the network and app, then reopen"));
                    return;
                }
                return;
            default:
                AvatarUploadSession finishedUpload = this.upload;
                Activity activity = finishedUpload.activity;
                // Observers and the callback run only if the activity is not finishing; the dialog
                // is dismissed in either case.
                if (!activity.isFinishing()) {
                    PairingManager.getInstance(activity).notifyObservers();
                    finishedUpload.callback.run();
                }
                finishedUpload.dismissDialog();
                return;
        }
    }
}
