/*
 * Runs one of several short jobs chosen by `kind`, either as blocking background work or as a
 * main-thread step that applies that work's result. Background kinds decode bitmaps, list or copy
 * files, start local servers and encode their address as a QR bitmap, or download an update, then
 * post a follow-up task to the owner's handler. Main-thread kinds compare `token` with the owner's
 * current generation or request counter and check that the owner is still showing. A stale result
 * is dropped, and any server it carries is stopped or its bitmap recycled. Kinds 9 and 10 post
 * kinds 11 and 12, and kind 23 posts kind 24.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.CallbackAdapter;
import app.action.WorkTask;
import com.google.zxing.WriterException;
import com.google.zxing.EncodeHintType;
import app.dispatch.TokenCallback;
import app.dialog.ActionTask;

import com.google.zxing.common.BitMatrix;

import home.quiet.tv.ChildBlockActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;

/**
 * A single task object whose four fields are reinterpreted per kind; the casts in each branch
 * decide what each field holds, so a producer must pass values in the slots the consuming branch
 * reads.
 */
public final class ThreadTask implements Runnable {
    public final Object target;
    public final Object extra;
    public final Object payload;
    /**
     * Used as a generation or request number by most kinds and compared with the owner's counter;
     * kind 3 reads it as a menu choice instead.
     */
    public final int token;
    public final int kind;

    /**
     * The four constructors store the same five fields and differ only in parameter order. This
     * one types the payload as Bitmap, so a call such as `(panel, generation, bitmap, preview,
     * 11)` resolves here and the bitmap lands in `payload`. A call whose third argument is not a
     * Bitmap resolves to another overload and fills `extra` first.
     */
    public ThreadTask(Object target, int token, Bitmap payload, Object extra, int kind) { this.kind = kind; this.target = target; this.token = token; this.payload = payload; this.extra = extra; }
    public ThreadTask(Object target, Object extra, int token, Object payload, int kind) { this.kind = kind; this.target = target; this.extra = extra; this.token = token; this.payload = payload; }
    public ThreadTask(Object target, Object extra, Object payload, int token, int kind) { this.kind = kind; this.target = target; this.extra = extra; this.payload = payload; this.token = token; }
    public ThreadTask(Object target, int token, Object extra, Object payload, int kind) { this.kind = kind; this.target = target; this.token = token; this.extra = extra; this.payload = payload; }

    /**
     * Any kind above 28 falls to the default branch, which handles a wallpaper that failed to
     * load.
     */
    @Override public void run() {
        switch (kind) {
            case 0: {
                UploadController controller = (UploadController) target; int generation = token; UploadServer server = (UploadServer) extra; Bitmap qr = (Bitmap) payload;
                        // The overlay may have closed or a newer start may have been requested
                        // since the server was started, so the unowned server is stopped and its
                        // QR bitmap recycled.
                        if (controller.overlay == null || generation != controller.generation) { server.stop(); qr.recycle(); return; }
                        // The server is kept as the active task only after the check passes; the
                        // timeout task is first scheduled 2 seconds later.
                        controller.task = server; controller.overlay.avatarView.setImageBitmap(qr); controller.overlay.statusText.setText(server.getOrigin()); controller.overlay.detailText.setText(controller.localize("\u8fde\u63a5\u7801  ", "Connection code  ") + server.connectionCode); controller.handler.postDelayed(controller.timeoutTask, 2000L);
                    
            } break;
            case 1: {
                BootSettingsController controller = (BootSettingsController) target; int generation = token; ArrayList discovered = (ArrayList) extra; String warning = (String) payload;
                        // `holder` is the controller's own list, cleared and refilled in place so
                        // existing references see the new targets. A pending target that discovery
                        // no longer finds is dropped with an error. A non-empty `warning` then
                        // replaces that error, because it is assigned afterwards.
                        ArrayList holder = controller.targets; if (!controller.isSheetShowing() || generation != controller.requestId) return; controller.applying = false; holder.clear(); holder.addAll(discovered); if (controller.pendingTarget != null && controller.findTarget(controller.pendingTarget) == null) { controller.pendingTarget = null; controller.expectedTarget = ""; controller.errorMessage = "\u5f00\u673a\u76ee\u6807\u5df2\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"; } if (!warning.isEmpty()) controller.errorMessage = warning; controller.rebuildSheet();
                    
            } break;
            case 2: {
                ((ChildBlockActivity) target).updateRow(token, (PromptDialog) extra, (TextView) payload);
            } break;
            case 3: {
                // `target` and `payload` are one-element arrays, so the branch writes the flag
                // through slot 0 and calls whatever runnable slot 0 holds when the task runs.
                boolean[] custom = (boolean[]) target; int choice = token; ChildModeRule rule = (ChildModeRule) extra; Runnable[] refresh = (Runnable[]) payload;
                custom[0] = choice == 3;
                // Preset day masks; choice 3 keeps the current mask
                if (choice < 3) rule.weekdayMask = new int[]{127, 31, 96}[choice];
                refresh[0].run();
            } break;
            case 4: {
                DesktopBackupSheet controller = (DesktopBackupSheet) target; int generation = token; ArrayList list = (ArrayList) extra; String warning = (String) payload;
                        // The list is applied only while the sheet can show, the load token is
                        // current and the screen is still "files"; otherwise the finished load is
                        // ignored and `busy` stays as it was.
                        if (!controller.canShowSheet() || generation != controller.loadToken || !controller.screenName.equals("files")) return; controller.busy = false; controller.records = list; controller.noticeText = warning; controller.rebuildSheet();
                    
            } break;
            case 5: {
                DesktopBackupSheet controller = (DesktopBackupSheet) target; int generation = token; File source = (File) extra; Uri destination = (Uri) payload;
                        String warning = "";
                        // The destination is opened in "w" mode through the content resolver, and
                        // both streams close before the status task is posted.
                        try (FileInputStream input = new FileInputStream(source); OutputStream output = controller.activity.getContentResolver().openOutputStream(destination, "w")) {
                            // A null stream from the resolver is turned into an IOException so it
                            // takes the same failure path as a write error.
                            if (output == null) throw new IOException("\u4fdd\u5b58\u4f4d\u7f6e\u4e0d\u53ef\u5199");
                            // The file is copied in 64 KiB chunks, and before each write the
                            // controller must not be destroyed and the export token must be
                            // unchanged.
                            byte[] buffer = new byte[65536]; for (int count; (count = input.read(buffer)) != -1; ) { DesktopBackup.require("\u4fdd\u5b58\u5df2\u4e2d\u65ad", !controller.destroyed && generation == controller.exportToken); output.write(buffer, 0, count); } output.flush();
                        } catch (IOException | RuntimeException ignored) { warning = "\u5907\u4efd\u6587\u4ef6\u672a\u5b8c\u6574\u4fdd\u5b58\uff0c\u8bf7\u68c0\u67e5\u4fdd\u5b58\u4f4d\u7f6e\u540e\u91cd\u8bd5"; }
                        // The status task is posted whether the copy succeeded or not; an empty
                        // `warning` marks success.
                        controller.mainHandler.post(new BackupStatusTask(controller, generation, warning, 0));
                    
            } break;
            case 6: {
                DesktopBackupSheet controller = (DesktopBackupSheet) target; int generation = token; BackupServer server = (BackupServer) extra; Bitmap qr = (Bitmap) payload;
                        // The session is also rejected if `sessionRunning` was cleared meanwhile;
                        // only the server is stopped here and the QR bitmap is not recycled.
                        if (!controller.canShowSheet() || !controller.sessionRunning || generation != controller.sessionToken) { server.stop(); return; }
                        controller.session = server; controller.qrBitmap = qr; controller.sessionRunning = false; controller.busy = false; controller.navigate("session", "backup-end-session"); controller.mainHandler.postDelayed(controller.sessionTimeout, 2000L);
                    
            } break;
            case 7: {
                MediaImportDialog controller = (MediaImportDialog) target; int generation = token; UploadServer server = (UploadServer) extra; Bitmap qr = (Bitmap) payload;
                        // Besides a closed dialog or newer generation, a paused dialog also
                        // rejects the result, stopping the server and recycling the bitmap.
                        if (controller.dialog == null || generation != controller.generation || controller.paused) { server.stop(); qr.recycle(); return; }
                        // The bitmap is stored in `qrBitmap` even when `qrView` is null, and is
                        // set on the view only if one exists.
                        controller.session = server; controller.uploadUrl = server.getOrigin(); controller.uploadCode = server.connectionCode; controller.qrBitmap = qr; if (controller.qrView != null) controller.qrView.setImageBitmap(qr); controller.updateButtons(); controller.handler.postDelayed(controller.refreshTask, 2000L);
                    
            } break;
            case 8: {
                MediaImportDialog controller = (MediaImportDialog) target; File item = (File) extra; int generation = token; LinearLayout requestList = (LinearLayout) payload;
                        Object list = null; String warning = "";
                        // A null `item` lists the storage roots, with the USB flag true only when
                        // `sourceType` is "usb"; otherwise the directory's entries are listed. On
                        // IOException `list` stays null and `warning` carries the message.
                        try { list = item == null ? StorageFiles.listStorageRoots(controller.activity, controller.sourceType.equals("usb")) : StorageFiles.listEntries(item); } catch (IOException failure) { warning = controller.errorMessage(failure); }
                        // The result is posted in every case as DispatchTask kind 1, together with
                        // the same generation and request list.
                        controller.handler.post(new DispatchTask(controller, generation, warning, requestList, item, list, 1));
                    
            } break;
            case 9: {
                MediaLibraryPanel panel = (MediaLibraryPanel) target; ThemeInfo item = (ThemeInfo) extra; int generation = token; AspectImageView preview = (AspectImageView) payload;
        Bitmap bitmap = null; Activity activity = panel.context;
        // The "default" theme uses generated placeholder art; other themes are decoded at 320×180.
        // Any failure, including OutOfMemoryError, leaves `bitmap` null.
        try { bitmap = "default".equals(item.themeId) ? WallpaperScreen.createPlaceholderArt() : AppHelpers.loadWallpaperBitmap(activity, panel.libraryManager, item, 320, 180); }
        catch (IOException | RuntimeException | OutOfMemoryError ignored) {}
        // A null bitmap is still sent on to kind 11, which then clears the preview image.
        activity.runOnUiThread(new ThreadTask(panel, generation, bitmap, preview, 11));
                    
            } break;
            case 10: {
                MediaLibraryPanel panel = (MediaLibraryPanel) target; ThemeInfo item = (ThemeInfo) extra; int generation = token; ImageView poster = (ImageView) payload;
        Bitmap bitmap = null; Activity activity = panel.context;
        // Unlike kind 9, the default theme gets no special case here; the result goes to kind 12.
        try { bitmap = AppHelpers.loadWallpaperBitmap(activity, panel.libraryManager, item, 320, 180); }
        catch (IOException | RuntimeException | OutOfMemoryError ignored) {}
        activity.runOnUiThread(new ThreadTask(panel, generation, bitmap, poster, 12));
                    
            } break;
            case 11: {
                MediaLibraryPanel panel = (MediaLibraryPanel) target; int generation = token; Bitmap bitmap = (Bitmap) payload; AspectImageView poster = (AspectImageView) extra;
        // A released panel or newer generation recycles the bitmap so it is not leaked; otherwise
        // a null bitmap simply clears the view.
        if (panel.released || generation != panel.generation) { if (bitmap != null) bitmap.recycle(); return; } poster.setImageBitmap(bitmap);
                    
            } break;
            case 12: {
                MediaLibraryPanel panel = (MediaLibraryPanel) target; int generation = token; Bitmap bitmap = (Bitmap) payload; ImageView poster = (ImageView) extra;
        if (panel.released || generation != panel.generation) { if (bitmap != null) bitmap.recycle(); return; } poster.setImageBitmap(bitmap);
                    
            } break;
            case 13: {
                DiagnosticPanel controller = (DiagnosticPanel) target; int generation = token; Bitmap qr = (Bitmap) payload; DiagnosticExportServer server = (DiagnosticExportServer) extra;
                        // Rejection recycles the QR but does not stop the server. On success the
                        // pending bundle is cleared and the panel is rebuilt before the timeout is
                        // scheduled.
                        if (controller.released || controller.panelView == null || generation != controller.requestId) { qr.recycle(); return; } controller.pendingBundle = null; controller.diagnosticBundle = server; controller.qrBitmap = qr; controller.loading = false; controller.rebuildPanel(); controller.mainHandler.postDelayed(controller.timeoutTask, 2000L);
                    
            } break;
            case 14: {
                DiagnosticExportPanel panel = (DiagnosticExportPanel) target; int generation = token; Bitmap qr = (Bitmap) payload; DiagnosticExportServer server = (DiagnosticExportServer) extra;
        // An inactive panel or newer generation only recycles the QR bitmap.
        if (!panel.active || generation != panel.generation) { qr.recycle(); return; }
        panel.logTask = server;
        // `activeTask` is cleared only when it is this same server, so a different task stored
        // there is kept.
        if (panel.activeTask == server) panel.activeTask = null;
        panel.cachedBitmap = qr;
        // The log area is emptied and rebuilt: a 240-unit square QR with 6-unit padding, then two
        // centered lines at sizes 14 and 11, spaced 15 and 6 units apart.
        panel.logLayout.removeAllViews();
        panel.iconView = new RoundedImageView(panel.activity2, panel.activity2.uiScale); panel.iconView.setContentDescription("\u65e5\u5fd7\u4e0b\u8f7d\u4e8c\u7ef4\u7801");
        panel.iconView.setImageBitmap(qr); panel.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        panel.iconView.setPadding(panel.activity2.toPixels(6.0F), panel.activity2.toPixels(6.0F), panel.activity2.toPixels(6.0F), panel.activity2.toPixels(6.0F));
        panel.logLayout.addView(panel.iconView, new LinearLayout.LayoutParams(panel.activity2.toPixels(240.0F), panel.activity2.toPixels(240.0F)));
        TextView hint = panel.activity2.createCenteredText("\u624b\u673a\u626b\u7801\u4e0b\u8f7d\u65e5\u5fd7", 14);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2); hintParams.topMargin = panel.activity2.toPixels(15.0F);
        panel.logLayout.addView(hint, hintParams);
        TextView note = panel.activity2.createCenteredText("\u624b\u673a\u4e0e\u7535\u89c6\u9700\u8fde\u63a5\u540c\u4e00\u5c40\u57df\u7f51", 11);
        note.setTextColor(0xffaab3c0); LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2); noteParams.topMargin = panel.activity2.toPixels(6.0F);
        // The refresh task is first scheduled 2 seconds after the QR is shown.
        panel.logLayout.addView(note, noteParams); panel.mainHandler.postDelayed(panel.refreshTask, 2000L);
                    
            } break;
            case 15: {
                FileToolsController controller = (FileToolsController) target; int generation = token; DiagnosticArchive entry = (DiagnosticArchive) extra; FileEntry item = (FileEntry) payload;
        Handler resultHandler = controller.mainHandler; Context context = controller.host; MediaDraft preview = null; Bitmap bitmap = null;
        ThemeInfo wallpaper = null;
        try {
            // With an archive entry, the entry id is looked up in the same preferences file kind
            // 19 writes; with no entry, the id is empty.
            String wallpaperId = entry == null ? "" : context.getSharedPreferences("file-transfer-wallpapers", Context.MODE_PRIVATE).getString(entry.id, "");
            WallpaperStore store = WallpaperStore.getInstance(context);
            wallpaper = store.copyCatalog().findEntry(wallpaperId);
            // Only when no catalog wallpaper matches is the file's stream imported as a draft,
            // read from the picked entry if `entry` is null, else from the archive's data file.
            if (wallpaper == null) {
                try (InputStream input = entry == null ? controller.openInput(item) : new FileInputStream(controller.catalog.dataFile(entry.id))) {
                    preview = MediaImporter.importStream(context, input, entry == null ? item.size : entry.bytes,
                            entry == null ? item.name : entry.name, ComponentChecker.isVideoType(entry == null ? item.name : entry.name, null),
                            new FileTaskCallback(controller, generation, 0), "source=file_tools_preview");
                }
            }
            // A draft with a null mime is decoded as a still image, downsampled by powers of two
            // until it fits 1280×720.
            if (preview != null && preview.mime == null) {
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                while (preview.width / options.inSampleSize > 1280 || preview.height / options.inSampleSize > 720) options.inSampleSize <<= 1;
                bitmap = BitmapFactory.decodeFile(preview.findFile().getPath(), options);
                if (bitmap == null) throw new IOException("图片无法读取");
            } else if (wallpaper != null && !wallpaper.isVideo()) bitmap = AppHelpers.loadWallpaperBitmap(context, store, wallpaper, 1280, 720);
            resultHandler.post(new WorkTask(controller, generation, preview, bitmap, wallpaper, 2));
            // The early return skips the failure post below.
            return;
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) { if (preview != null) preview.discard(); }
        resultHandler.post(new FileTaskRunnable(controller, generation, 1));
                    
            } break;
            case 16: {
                FileToolsController controller = (FileToolsController) target; int generation = token; List values = (List) extra;
                        String warning = (String) payload;
        // The list applies only while the controller is alive, the load token is current and the
        // phase is still "list".
        if (!controller.isAlive() || generation != controller.loadToken || !controller.phase.equals("list")) return;
        controller.reloading = false; controller.entries = values; if (!warning.isEmpty()) controller.errorMessage = warning;
        if (values.isEmpty()) {
            // Source index 1 with no root URI and only partial media access gets its own empty
            // message. Index 0, index 2 and any other index each get a different message.
            if (controller.sourceIndex == 1 && controller.rootUri == null && StorageFiles.hasPartialMediaAccess(controller.host)) {
                controller.emptyMessage = "当前没有已授权的照片和视频，可在读取选项中重新选择";
                } else {
                    controller.emptyMessage = controller.sourceIndex == 0 ? "还没有接收文件" : controller.sourceIndex == 2 ? "未发现可读取的 U 盘，请检查连接或授权目录" : "没有可读取的文件，可通过读取选项选择文件或授权目录";
                }
        } else { controller.emptyMessage = ""; }
        // A delete confirmation requested during the reload is shown once, after the new list
        // renders.
        controller.render(); if (controller.deleteConfirmPending) { controller.deleteConfirmPending = false; controller.showDeleteConfirm(); }
                    
            } break;
            case 17: {
                FileToolsController controller = (FileToolsController) target; FileEntry item = (FileEntry) extra; int generation = token; String senderName = (String) payload;
        Handler resultHandler = controller.mainHandler;
        try (InputStream input = controller.openInput(item)) {
            // Two callbacks, kinds 3 and 4, are passed to the catalog receive with the same
            // generation.
            DiagnosticArchive received = controller.catalog.receiveFile(input, item.size, item.name,
                    new FileTaskCallback(controller, generation, 3),
                    new FileTaskCallback(controller, generation, 4));
            // Success posts the received archive with the sender name; an IOException or
            // RuntimeException posts failure kind 5 instead.
            resultHandler.post(new ResultCallback(controller, generation, received, senderName));
        } catch (IOException | RuntimeException failure) {
            resultHandler.post(new FileTaskRunnable(controller, generation, 5));
        }
                    
            } break;
            case 18: {
                FileToolsController controller = (FileToolsController) target; int generation = token; File apk = (File) extra; FileEntry item = (FileEntry) payload;
                        // A stale request deletes the downloaded package and logs only when the
                        // delete fails.
                        if (!controller.isAlive() || generation != controller.requestToken) { if (!apk.delete()) DiagnosticLog2.logInfo("file_tools.install_source_retained", "cancelled"); return; }
        controller.busy = false; controller.installerPendingFile = apk;
        // A fresh random UUID is passed with each installer launch.
        controller.launchInstaller(apk, UUID.randomUUID().toString(), item.name);
                    
            } break;
            case 19: {
                FileToolsController controller = (FileToolsController) target; int generation = token; ThemeInfo wallpaper = (ThemeInfo) extra; String sender = (String) payload;
        // `attached` must also be true, so a detached controller ignores the finished import.
        if (!controller.isAlive() || generation != controller.requestToken || !controller.attached) return;
        try {
            WallpaperStore.getInstance(controller.host).setFixed(wallpaper.themeId);
            // The sender-to-theme mapping goes into the same preferences file kind 15 reads by
            // entry id.
            if (sender != null) controller.host.getSharedPreferences("file-transfer-wallpapers", Context.MODE_PRIVATE).edit().putString(sender, wallpaper.themeId).apply();
            controller.saving = false; controller.busy = false; PairingManager.getInstance(controller.host).notifyObservers(); Toaster.showSuccess(controller.host, "\u6587\u4ef6\u5df2\u5bfc\u5165\u5e76\u8bbe\u4e3a\u58c1\u7eb8");
            // After success the delete confirmation is dismissed, and so is the panel's dialog
            // when a panel exists.
            if (!controller.saving && (controller.deleteDialog == null || !controller.busy)) { controller.dismissDeleteConfirm(); if (controller.panel != null) controller.panel.dialog.dismiss(); }
        } catch (IOException failure) { controller.saving = false; controller.busy = false; controller.errorMessage = "壁纸保存失败，文件和预览已保留"; controller.render(); }
                    
            } break;
            case 20: {
                FileTransferPage controller = (FileTransferPage) target; String clientAddress = (String) extra; int generation = token; Runnable allow = (Runnable) payload;
        Handler resultHandler = controller.mainHandler;
        FileTransferServer server = new FileTransferServer(clientAddress, controller.server, new app.io.CancelCheck(29, controller), new app.core.WallpaperState(generation, 6, controller));
        try {
            // The server is started with the value 15_000; if it fails, or the QR encode fails,
            // the server is stopped and TransferResultTask kind 0 is posted.
            server.start(15_000);
            // The QR side is a quarter of the screen width but never below 384: 1920 gives 480,
            // 1280 gives 384.
            int size = Math.max(384, controller.activity.getResources().getDisplayMetrics().widthPixels / 4);
            BitMatrix matrix = new QRCodeWriter().encode(server.tokenBaseUrl(), BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.MARGIN, 2));
            int[] pixels = new int[size * size];
            // Pixels fill row by row, reading `matrix.get(x, y)`, so index `y * size + x` matches
            // the bitmap's row-major layout.
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            Bitmap image = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
            // The image, server and `allow` runnable go to the main thread as WorkTask kind 3.
            resultHandler.post(new WorkTask(controller, generation, image, server, allow, 3));
        } catch (IOException | WriterException failure) {
            server.stop();
            resultHandler.post(new TransferResultTask(controller, generation, 0));
        }
                    
            } break;
            case 21: {
                FileTransferPage controller = (FileTransferPage) target; int generation = token; Uri selected = (Uri) extra; String problem = (String) payload;
        if (controller.closed) return;
        // Folder state is replaced by the selected tree only if the selection still matches
        // `source`. A non-null `problem` marks the directory as temporary.
        if (controller.source == generation) { controller.folder = null; controller.boundaryFolder = null; controller.treeUri = selected; controller.currentUri = ComponentChecker.displayPathOf(selected); controller.parentStack.clear(); controller.pendingError = null; controller.temporaryDirectory = problem != null; controller.refreshList(false); }
        // `errorMessage` is set even for a stale selection. When the page is active the error is
        // shown at once and the field cleared; otherwise it stays for later display.
        controller.errorMessage = problem; if (problem != null && controller.active) { controller.errorMessage = null; controller.showError(problem); }
                    
            } break;
            case 22: {
                UploadController controller = (UploadController) target; int generation = token; UploadServer server = (UploadServer) extra; Bitmap qr = (Bitmap) payload;
                        // These are the same checks and updates as kind 0, with the view updates
                        // in a different order.
                        if (controller.overlay == null || generation != controller.generation) { server.stop(); qr.recycle(); return; }
                        controller.task = server;
                        controller.overlay.statusText.setText(server.getOrigin());
                        controller.overlay.detailText.setText(controller.localize("\u8fde\u63a5\u7801  ", "Connection code  ") + server.connectionCode);
                        controller.overlay.avatarView.setImageBitmap(qr);
                        controller.handler.postDelayed(controller.timeoutTask, 2000L);
                    
            } break;
            case 23: {
                GreetingDialog dialog = (GreetingDialog) target; String name = (String) extra; String signature = (String) payload; int generation = token;
                        Handler resultHandler = dialog.mainHandler;
                        QrRequest server = new QrRequest(name, signature, new AvatarReceiver(dialog), new CallbackAdapter(generation, 5, dialog));
                        try { server.start(15_000);
                        // The QR is fixed at 384×384 with margin 1 and encodes the server's
                        // session path.
                        BitMatrix matrix = new QRCodeWriter().encode(server.sessionPath(), BarcodeFormat.QR_CODE, 384, 384, Collections.singletonMap(EncodeHintType.MARGIN, 1));
                        int[] pixels = new int[384 * 384]; for (int y = 0; y < 384; y++) for (int x = 0; x < 384; x++) pixels[y * 384 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                        Bitmap bitmap = Bitmap.createBitmap(pixels, 384, 384, Bitmap.Config.ARGB_8888);
                        // Because `server` is not a Bitmap, this call fills `extra` with the
                        // server and `payload` with the bitmap, which is what kind 24 reads.
                        resultHandler.post(new ThreadTask(dialog, generation, server, bitmap, 24));
                        } catch (IOException | WriterException failure) { server.stop(); resultHandler.post(new ActionTask(generation, 7, dialog)); }
                    
            } break;
            case 24: {
                GreetingDialog controller = (GreetingDialog) target; int generation = token; QrRequest server = (QrRequest) extra; Bitmap qr = (Bitmap) payload;
                        if (controller.dialog == null || generation != controller.requestId) { server.stop(); qr.recycle(); return; }
        // The label format comes from one of two string resources chosen by `localize` and is
        // filled with the connection code.
        controller.pendingTask = server; controller.statusMessage.setText(server.origin()); controller.networkLabel.setText(String.format(controller.localize(controller.activity.getString(2131427352), controller.activity.getString(2131427351)), server.connectionCode)); controller.avatarImage.setImageBitmap(qr); controller.mainHandler.postDelayed(controller.sessionTimeout, 2000L);
                    
            } break;
            case 25: runLoad(); break;
            case 26: loadPreview(); break;
            case 27: sendPoster(); break;
            case 28: downloadUpdate(); break;
            default: {
                WallpaperScreen screen = (WallpaperScreen) target; int generation = token; Runnable disturbance = (Runnable) extra; String key = (String) payload;
        // Failures for an older generation or a released screen are ignored.
        if (generation != screen.generation || screen.released) return;
        if (screen.screensaverMode) screen.statusState(screen.chinese ? "\u65e0\u6cd5\u8bfb\u53d6\u8fd9\u5f20\u58c1\u7eb8" : "Unable to read this wallpaper");
        // With temporary media present, both the daily and fixed handling are skipped and the
        // default wallpaper is shown.
        if (screen.temporaryMedia == null) {
            if ("daily".equals(key)) {
                DailyWallpaperController daily = screen.playbackController; WallpaperStore store = daily.prefs;
                daily.statusMessage = "";
                // A new daily load starts only if the controller is active, not already loading
                // and has no pending source.
                if (daily.active && !daily.loading && store.getPendingSource().isEmpty()) {
                    daily.requestLoad(DesktopBackupManager.wallpaperSource(store.copyCatalog()), false, true, null);
                }
                // With no disturbance and a cover image already on screen, the current picture is
                // kept.
                if (disturbance == null && screen.coverView.getDrawable() != null) return;
                screen.showWallpaper(disturbance, screen.settings.copyCatalog().current, false);
                return;
            }
            screen.showStatus(screen.chinese ? "\u65e0\u6cd5\u8bfb\u53d6\u8fd9\u5f20\u58c1\u7eb8" : "Unable to read this wallpaper", 2);
            // Outside screensaver mode, a failing key that is the current wallpaper resets the
            // fixed choice to "default"; a failure of that reset is ignored.
            if (!screen.screensaverMode && key.equals(screen.settings.copyCatalog().current)) {
                try { screen.settings.setFixed("default"); } catch (IOException ignored) {}
            }
        }
        // Reached for temporary media and for any non-daily key.
        screen.showWallpaper(disturbance, "default", false);
                    
            } break;
        }
    }

    private void runLoad() {
        SerialTaskRunner controller = (SerialTaskRunner) target; int generation = token; ThrowingSupplier work = (ThrowingSupplier) extra; QuietTvBridge callback = (QuietTvBridge) payload;
                Object result = null; Exception failure = null;
                // The generation is checked before the work runs and again after it, so a
                // superseded load neither runs nor posts. An exception is captured as `failure`
                // rather than thrown.
                try { if (generation != controller.generation) return; result = work.get(); } catch (Exception e) { failure = e; }
                if (generation != controller.generation) return;
                // Posting with `controller` as the Handler token lets
                // `removeCallbacksAndMessages(controller)` remove this result before it runs.
                controller.mainHandler.postAtTime(new WorkTask(controller, generation, callback, result, failure, 7), controller, SystemClock.uptimeMillis());
    }

    private void loadPreview() {
        WeatherView controller = (WeatherView) target; ThemeInfo theme = (ThemeInfo) extra; int generation = token; String managementId = (String) payload;
                String warning = ""; Bitmap bitmap = null;
                // Previews decode at 960×540. Every failure is logged, but the warning is set only
                // for non-video themes.
                try { bitmap = "default".equals(theme.themeId) ? WallpaperScreen.createPlaceholderArt() : AppHelpers.loadWallpaperBitmap(controller.host, controller.settings, theme, 960, 540); } catch (IOException | RuntimeException | OutOfMemoryError failed) {
                    if (!theme.isVideo()) warning = "\u80cc\u666f\u9884\u89c8\u65e0\u6cd5\u8bfb\u53d6"; DiagnosticLog2.logInfo("screensaver.preview.unavailable", theme.themeId);
                }
                // The result is posted whether or not decoding worked, with a null bitmap on
                // failure.
                controller.uiHandler.post(new DispatchTask(controller, generation, bitmap, managementId, warning, theme, 5));
    }

    private void sendPoster() {
        WeatherView controller = (WeatherView) target; ThemeInfo theme = (ThemeInfo) extra; Bitmap image = (Bitmap) payload;
                boolean saved = false;
                // `saved` stays false on any IOException or RuntimeException, and the failure is
                // logged.
                try { saved = controller.settings.savePoster(theme.themeId, image); } catch (IOException | RuntimeException failure) { DiagnosticLog2.logFailure("screensaver.preview.poster_failed", failure); }
                // The image goes back to the UI with the save outcome and the original token.
                controller.uiHandler.post(new MediaTask(controller, token, image, saved, theme));
    }

    private void downloadUpdate() {
        UpdateManager controller = (UpdateManager) target; UpdateDownloader client = (UpdateDownloader) extra; ApkMetadata release = (ApkMetadata) payload; int generation = token;
                // `source` stays -1 if the download throws before returning.
                int source = -1; String warning = ""; boolean verifyStage = false;
                try {
                    controller.prefs.getInt("apkSource", -1);
                    source = client.downloadApk(release.url, release.bytes, release.sha256, controller.apkFileFor(release), new CallbackAdapter(generation, 7, controller));
                    // Cleanup kind 2 is posted after the download. If `verifyGeneration` has
                    // changed, the method returns and posts no result. `verifyStage` is set before
                    // verification so a failure is attributed to it.
                    controller.mainHandler.post(new CleanupTask(controller, generation, 2)); if (generation != controller.verifyGeneration) return; verifyStage = true;
                    UpdateInstaller.verifyApk(controller.appContext, release, controller.apkFileFor(release)); warning = "";
                } catch (IOException | RuntimeException failure) {
                    // A failure during verification, or an IntegrityException from the download,
                    // gets the verification message; others get the download message.
                    warning = verifyStage || failure instanceof IntegrityException ? "\u5b89\u88c5\u5305\u6821\u9a8c\u5931\u8d25" : "\u66f4\u65b0\u4e0b\u8f7d\u5931\u8d25";
                    // A file at exactly the expected size is truncated to zero length, so it no
                    // longer matches that size; errors while truncating are ignored.
                    if (controller.apkFileFor(release).isFile() && controller.apkFileFor(release).length() == release.bytes) { try (RandomAccessFile file = new RandomAccessFile(controller.apkFileFor(release), "rw")) { file.setLength(0L); } catch (IOException ignored) {} }
                    // The log names the stage as "apk_verify" or "download".
                    DiagnosticLog2.logInfo("update.download.failed", AppHelpers.describeUpdateFailure(verifyStage ? "apk_verify" : "download", failure));
                }
                // Every path that gets past the generation check ends here, posting the warning
                // and source, with an empty warning on success.
                controller.mainHandler.post(new ImageTask(controller, generation, warning, source, release));
    }

}
