/*
 * Runs one step of an icon replacement for an AppActionDialog, with the step chosen by `kind`.
 * Kind 2 prepares the new icon: it saves the cover into a fresh cache file, decodes it, checks
 * that nothing changed, and posts both bitmaps to the main handler. Kind 1 starts the commit only
 * after that preparation has set `cacheFile` and the preview bitmap. It then locks the dialog and
 * hands the write to the executor as kind 4. Kind 4, the default, stores the cover and posts the
 * outcome. Kind 0 dismisses the dialog and kind 3 removes a cache file left orphaned.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;

import home.quiet.tv.AppManagementActivity;

import java.io.IOException;

import org.json.JSONException;

public final class IconReplaceTask implements Runnable {
    public final int kind;
    public final AppActionDialog owner;

    public IconReplaceTask(AppActionDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.dismissDialog();
                break;
            case 1: {
                // Guards against starting twice and against starting after the dialog was
                // dismissed.
                if (owner.dismissed || owner.running) return;
                // Both values come from an earlier preparation step; without them there is nothing
                // to commit.
                if (owner.bitmapTwo == null || owner.cacheFile == null) return;
                owner.running = true;
                // Every control is disabled and the dialog made non-cancelable while the write
                // runs, so it cannot be triggered again or closed midway.
                owner.dialogHolder.dialog.setCancelable(false);
                owner.dialogHolder.root.setEnabled(false);
                owner.panelThree.setEnabled(false);
                owner.panelOne.setEnabled(false);
                owner.panelTwo.setEnabled(false);
                owner.titleView.setText(owner.chooseText("正在替换图标…", "Replacing icon…"));
                Toaster.applyStatusIcon(owner.titleView, 3);
                owner.titleView.setVisibility(0);
                // The actual write runs off the UI thread in the default branch.
                owner.executor.execute(new IconReplaceTask(owner, 4));
                break;
            }
            case 2: {
                Handler handler = owner.mainHandler;
                CoverStore store = owner.iconCache;
                String packageName = owner.packageName;
                DownloadHandle tracker = owner.tracker;
                AppManagementActivity activity = owner.activity;
                Bitmap currentBitmap = null;
                Bitmap iconBitmap = null;
                try {
                    // Cancellation is checked before any work and again after the slow save and
                    // decode.
                    tracker.throwIfCanceled();
                    ComponentChecker.checkComponent(activity, packageName);
                    owner.state = QuietTvUtils.libraryCover(owner.model, owner.firstField, owner.secondField, owner.count);
                    currentBitmap = ComponentChecker.loadIconBitmap(activity, owner.summary);
                    owner.cacheFile = store.newCoverFile();
                    QuietTvUtils.saveIcon(owner.context, owner.model, owner.firstField, owner.secondField, owner.cacheFile, activity.useChineseText, owner.tracker);
                    // A null decode means the saved file could not be read, which is turned into
                    // an IOException with a readable message.
                    iconBitmap = AppHelpers.decodeScaledBitmap(owner.cacheFile, 360);
                    if (iconBitmap == null) {
                        throw new IOException(owner.chooseText("图标读取失败", "Unable to read icon"));
                    }
                    tracker.throwIfCanceled();
                    // The stored cover name must still equal the summary captured earlier; any
                    // other value means the icon changed in the meantime.
                    if (!owner.summary.equals(store.getCoverName(packageName))) {
                        throw new IOException(owner.chooseText("当前图标已变化，请重新打开确认", "Icon changed; reopen confirmation"));
                    }
                    // The bitmaps now belong to the posted task and must not be recycled here.
                    Bitmap postedCurrent = currentBitmap;
                    Bitmap postedIcon = iconBitmap;
                    // Clearing the locals makes the finally block skip recycling the bitmaps that
                    // were just handed over.
                    currentBitmap = null;
                    iconBitmap = null;
                    handler.post(new DispatchTask4(owner, postedCurrent, postedIcon, 18));
                    return;
                } catch (IOException | JSONException | RuntimeException ex) {
                    String errorMessage = ex.getMessage();
                    handler.post(new DispatchRunnable(owner, errorMessage, 27));
                } finally {
                    // On any failure path, bitmaps that were already loaded are recycled here.
                    if (currentBitmap != null) currentBitmap.recycle();
                    if (iconBitmap != null) iconBitmap.recycle();
                }
                break;
            }
            case 3: {
                owner.iconCache.removeIfOrphan(owner.cacheFile);
                break;
            }
            default: {
                String packageName = owner.packageName;
                boolean result = false;
                String errorMessage = null;
                try {
                    ComponentChecker.checkComponent(owner.activity, packageName);
                    // The result of updateLibraryCover is passed through unchanged, using the
                    // cache file, state and summary set during preparation.
                    result = owner.iconCache.updateLibraryCover(packageName, owner.cacheFile, owner.state, owner.summary);
                } catch (IOException | RuntimeException ex) {
                    errorMessage = ex.getMessage();
                    // Exceptions without a message get a generic failure text, so the posted error
                    // is never null on failure.
                    if (errorMessage == null) {
                        errorMessage = owner.chooseText("图标替换失败", "Unable to replace icon");
                    }
                }
                // The result and any error are always posted back to the main handler, whether or
                // not the update succeeded.
                owner.mainHandler.post(new LoadTask2(owner, result, errorMessage, 8));
                break;
            }
        }
    }
}
