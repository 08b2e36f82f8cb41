package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import home.quiet.tv.ApkInstallActivity;
import home.quiet.tv.MaintenanceHelpActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

/**
 * Result and load steps of several screens, picked by kind; owner, first and second are cast per
 * kind. Kind 2 runs on a worker and posts kind 1 back to the main thread; kind 9 posts the
 * refresh result as DeferredTask kind 2.
 * 0 received-APK readback result, 1/2 child-rest background, 3 diagnostic mark result, 7 icon
 * library refresh result on the batch icon page, 8 icon replace result, 9 icon library refresh,
 * 10 maintenance help confirm, 12 quick-controls focus, 14 input pairing
 * restore, 15 cached update APK check result.
 */
public final class LoadTask2 implements Runnable {
    public final Object owner;
    public final Object first;
    public final Object second;
    public final int kind;

    public LoadTask2(Object owner, Object first, Object second, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ApkInstallActivity activity = (ApkInstallActivity) owner;
                boolean matched = (Boolean) first;
                String message = (String) second;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.installationVerified = matched;
                if (matched) {
                    activity.showInstallAction();
                } else {
                    // The readback did not confirm the install; the message says what is pending
                    // and the check can be run again.
                    activity.statusText.setText(message);
                    Toaster.applyStatusIcon(activity.statusText, 3);
                    activity.setActionButton("核对结果", new ApkInstallTask(activity, 14));
                }
                return;
            }
            case 1: {
                PreviewImageHolder holder = (PreviewImageHolder) owner;
                Bitmap bitmap = (Bitmap) first;
                Activity activity = (Activity) second;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    bitmap.recycle();
                    return;
                }
                holder.backgroundBitmap = bitmap;
                holder.imageView.setImageBitmap(bitmap);
                return;
            }
            case 2: {
                PreviewImageHolder holder = (PreviewImageHolder) owner;
                boolean lowRam = (Boolean) first;
                Activity activity = (Activity) second;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Low-RAM devices decode at half width and height, a quarter of the pixels.
                options.inSampleSize = lowRam ? 2 : 1;
                options.inPreferredConfig = lowRam ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
                try (InputStream stream = activity.getAssets().open(
                        "child-rest/" + PreviewImageHolder.themeNames[holder.variant] + ".webp")) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                    if (bitmap != null) {
                        holder.mainHandler.post(new LoadTask2(holder, bitmap, activity, 1));
                    }
                } catch (IOException | OutOfMemoryError e) {
                    // The fallback colour stays.
                }
                return;
            }
            case 3: {
                DiagnosticPanel panel = (DiagnosticPanel) owner;
                boolean ok = (Boolean) first;
                String message = (String) second;
                panel.loading = false;
                if (panel.released) return;
                panel.statusMessage = ok ? "" : message;
                panel.warningMessage = ok ? message : "";
                panel.rebuildPanel();
                return;
            }
            case 7: {
                BatchModePanel page = (BatchModePanel) owner;
                String error = (String) first;
                boolean changed = (Boolean) second;
                page.pendingReplace = false;
                if (page.destroyed) return;
                page.refreshButton.setText(page.localize("刷新图标库", "Refresh library"));
                page.statusText = error;
                page.statusView.setText(!error.isEmpty() ? error : changed
                        ? page.localize("图标库已更新", "Icon library updated")
                        : page.localize("图标库已是最新", "Icon library is up to date"));
                // A changed library is read again, which reloads the grid with the new icons.
                if (changed) page.scheduleLoad();
                page.updateButtonStates();
                page.restoreFocusIfPending();
                return;
            }
            case 8: {
                AppActionDialog dialog = (AppActionDialog) owner;
                boolean replaced = (Boolean) first;
                String error = (String) second;
                dialog.running = false;
                if (dialog.dismissed) return;
                if (replaced) {
                    Toaster.forActivity(dialog.activity).enqueue(dialog.chooseText("图标已替换", "Icon replaced"), 1);
                    dialog.dismissDialog();
                    return;
                }
                dialog.dialogHolder.dialog.setCancelable(true);
                dialog.dialogHolder.root.setEnabled(true);
                dialog.panelOne.setEnabled(true);
                dialog.panelTwo.setEnabled(true);
                dialog.panelThree.setEnabled(true);
                dialog.titleView.setText(error != null ? error : dialog.chooseText("图标未替换", "Icon not replaced"));
                Toaster.applyStatusIcon(dialog.titleView, 2);
                return;
            }
            case 9: {
                refreshLibrary((IconLibrary) owner, (ValueListener) second);
                return;
            }
            case 10: {
                MaintenanceHelpActivity activity = (MaintenanceHelpActivity) owner;
                SheetDialog sheet = (SheetDialog) first;
                boolean restore = (Boolean) second;
                sheet.dialog.dismiss();
                try {
                    Toaster.forActivity(activity).enqueue(MaintenanceHelpActivity.restoreHomeMessage(activity, restore), 1);
                } catch (IOException e) {
                    Toaster.showWarning(activity, e.getMessage());
                }
                activity.refreshStatus();
                return;
            }
            case 12: {
                QuickControlsPage page = (QuickControlsPage) owner;
                boolean scrollToTop = (Boolean) first;
                String key = (String) second;
                if (scrollToTop) page.scrollView.scrollTo(0, 0);
                View view = (View) page.viewsByTag.get(key);
                if (view != null) {
                    view.requestFocus();
                }
                return;
            }
            case 14: {
                DiagnosticsController controller = (DiagnosticsController) owner;
                boolean toDefault = (Boolean) first;
                try {
                    controller.store.beginSave("tv", controller.store.buildState().getString("revision"), toDefault);
                    controller.dismissDialog();
                    controller.lastSummary = "";
                    controller.pending = true;
                    controller.refreshStatus();
                } catch (Exception error) {
                    controller.host.showError(error.getMessage());
                }
                return;
            }
            default: {
                UpdateManager manager = (UpdateManager) owner;
                ApkMetadata update = (ApkMetadata) first;
                boolean ready = (Boolean) second;
                manager.verifying = false;
                // Only the build that is still offered becomes ready; a failed file loses its mark.
                if (ready && manager.availableUpdate != null && manager.availableUpdate.sha256.equals(update.sha256)) {
                    manager.readyToInstall = true;
                    manager.downloadedBytes = update.bytes;
                    manager.totalBytes = update.bytes;
                } else if (!ready) {
                    manager.prefs.edit().remove("readyHash").apply();
                }
                manager.notifyStateChanged();
            }
        }
    }

    /**
     * Fetches latest.signed.json from the icon sources, keeps it only when it verifies with the
     * bundled key at a revision no lower than the one held, stores it as the index and merges it
     * with the bundled catalog. The listener hears "" and whether anything changed, or the error.
     */
    public static void refreshLibrary(IconLibrary library, ValueListener listener) {
        String error = "";
        boolean changed = false;
        try {
            IconPackManifest catalog = (IconPackManifest) library.initTask.get();
            int floor;
            byte[] key;
            synchronized (library) {
                floor = library.pendingRequest == null ? 0 : library.pendingRequest.revision;
                key = library.cachedBytes;
            }
            if (key == null) {
                throw new IOException("图标清单不可用，请重试");
            }
            final byte[] publicKey = key;
            final int minRevision = floor;
            byte[] payload = library.throttle.downloadIcon("latest.signed.json", 2097152,
                    data -> IconPackManifest.parseSigned(data, publicKey, minRevision),
                    new DownloadHandle(null), true);
            IconPackManifest fresh = IconPackManifest.parseSigned(payload, publicKey, minRevision);
            synchronized (library) {
                changed = library.lastPayload == null || !Arrays.equals(library.lastPayload, payload);
            }
            if (changed) {
                FileOutputStream output = library.indexFile.startWrite();
                try {
                    output.write(payload);
                    library.indexFile.finishWrite(output);
                } catch (IOException e) {
                    library.indexFile.failWrite(output);
                    throw e;
                }
                synchronized (library) {
                    library.pendingRequest = fresh;
                    library.lastPayload = payload;
                    library.lastRequest = IconPackManifest.merge(catalog, fresh);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            error = "图标库刷新已中断";
        } catch (ExecutionException | IOException | RuntimeException e) {
            changed = false;
            error = e instanceof IOException && e.getMessage() != null ? e.getMessage() : "图标清单不可用，请重试";
            DiagnosticLog2.logInfo("icons.refresh.failed", ComponentChecker.describe(e));
        } finally {
            synchronized (library) {
                library.refreshing = false;
                library.pendingRefresh = false;
            }
        }
        // A changed library runs the library's listeners and then the optional listener.
        library.handler.post(new app.action.DeferredTask(2, library, listener, error, changed));
    }
}
