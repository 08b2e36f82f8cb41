package app.ui;

import android.graphics.Bitmap;

/**
 * Posted on the main thread once a cover upload server runs (kind 0): the cover sheet keeps the
 * server and its QR code and shows the address and connection code. A result for an outdated
 * connection (another generation, or the sheet closed) stops the server and frees the bitmap.
 */
public final class UploadReadyTask implements Runnable {
    public final CoverSheetController controller;
    public final int generation;
    public final UploadServer server;
    public final Bitmap qr;
    public final int kind;

    public UploadReadyTask(CoverSheetController controller, int generation, UploadServer server, Bitmap qr, int kind) {
        this.controller = controller;
        this.generation = generation;
        this.server = server;
        this.qr = qr;
        this.kind = kind;
    }

    @Override
    public void run() {
        CoverSheetController sheet = controller;
        if (sheet.dialogHolder == null || generation != sheet.generation) {
            server.stop();
            qr.recycle();
            return;
        }
        sheet.task = server;
        sheet.clearQr();
        sheet.qrBitmap = qr;
        sheet.host = server.getOrigin();
        sheet.code = server.connectionCode;
        sheet.refreshStatus();
    }
}
