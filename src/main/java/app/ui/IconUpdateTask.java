/*
 * One Runnable type carries work items that move between background executors and the main thread
 * for media and icon dialogs. It stores its inputs in untyped fields whose meaning depends on
 * taskKind. Kind 1 renders on a worker and posts a kind 2 task through the dialog's main handler,
 * and that task shows the bitmap only if the preview is still current. Each run casts the fields
 * back, so constructor argument order must match the case that reads them.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.TagKeys;

import java.io.IOException;
import java.io.Serializable;

/**
 * Shared runnable for several dialog steps; {@code taskKind} selects the step:
 * 0 starts a media delete, 1 renders an icon preview in the background, 2 applies
 * the rendered preview on the main thread, 3 finishes an icon reset.
 */
public final class IconUpdateTask implements Runnable {
    /**
     * Picks the branch in run(). Any value other than 0, 1 or 2 runs the icon-reset completion
     * branch.
     */
    public final int taskKind;
    public final Object owner;
    public final SheetDialog holder;
    /**
     * These fields are typed Object because each kind stores different values in them; run() casts
     * them per kind.
     */
    public final Object iconA;
    public final Object iconB;
    public final Object name;
    public final Object payload;

    /**
     * Builds the kind 2 task that kind 1 posts back to the main thread with the rendered bitmap.
     */
    public IconUpdateTask(BatchIconDialog batchIconDialog, SheetDialog sheetDialog, DownloadHandle[] downloadHandles, DownloadHandle downloadHandle, ImageView imageView, Bitmap bitmap) {
        this.taskKind = 2;
        this.owner = batchIconDialog;
        this.holder = sheetDialog;
        this.iconA = downloadHandles;
        this.iconB = downloadHandle;
        this.name = imageView;
        this.payload = bitmap;
    }

    @Override
    public void run() {
        switch (taskKind) {
            case 0:
                MediaLibraryPanel mediaLibraryPanel = (MediaLibraryPanel) owner;
                AlphaFadeView alphaFadeView = (AlphaFadeView) iconA;
                AlphaFadeView alphaFadeView2 = (AlphaFadeView) iconB;
                SheetDialog sheetDialog = holder;
                ViewGroup viewGroup = sheetDialog.buttonBar;
                String mediaFile = (String) name;
                TextView textView = (TextView) payload;
                // confirmPending blocks a second confirm. The first press disables both buttons
                // and every button-bar child, then hands the deletion to the thumbnail executor.
                // Later presses do nothing.
                if (!mediaLibraryPanel.confirmPending) {
                    mediaLibraryPanel.confirmPending = true;
                    alphaFadeView.setEnabled(false);
                    alphaFadeView2.setEnabled(false);
                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                        viewGroup.getChildAt(i).setEnabled(false);
                    }
                    mediaLibraryPanel.thumbExecutor.execute(new MediaDeleteTask(mediaLibraryPanel, mediaFile, sheetDialog, textView, alphaFadeView));
                    return;
                }
                return;
            case 1:
                BatchIconDialog batchIconDialog = (BatchIconDialog) owner;
                IconSet iconSet = (IconSet) iconA;
                DownloadHandle downloadHandle = (DownloadHandle) iconB;
                SheetDialog sheetDialog2 = holder;
                DownloadHandle[] downloadHandleArr = (DownloadHandle[]) name;
                ImageView imageView = (ImageView) payload;
                try {
                    Context context = batchIconDialog.context;
                    WeatherGpuResources weatherGpuResources = batchIconDialog.catalog;
                    // Renders the icon off the main thread at size 240, using the dialog's catalog
                    // strings and language flag, then posts the result as a kind 2 task. An
                    // IOException drops the preview silently.
                    batchIconDialog.mainHandler.post(new IconUpdateTask(batchIconDialog, sheetDialog2, downloadHandleArr, downloadHandle, imageView, QuietTvUtils.renderIcon(context, iconSet, (String) weatherGpuResources.textureIds, (String) weatherGpuResources.form, 240, batchIconDialog.activity.useChineseText, true, downloadHandle)));
                    return;
                } catch (IOException ignored) {
                    return;
                }
            case 2:
                BatchIconDialog batchIconDialog2 = (BatchIconDialog) owner;
                SheetDialog sheetDialog3 = holder;
                DownloadHandle[] downloadHandleArr2 = (DownloadHandle[]) iconA;
                DownloadHandle downloadHandle2 = (DownloadHandle) iconB;
                ImageView imageView2 = (ImageView) name;
                Bitmap bitmap = (Bitmap) payload;
                // The bitmap is shown only if the dialog is not released, this sheet is still the
                // active preview, and the handle slot still holds this task's handle. A newer
                // request replaces the slot, so a stale render is recycled to free its pixels.
                if (!batchIconDialog2.released && batchIconDialog2.preview == sheetDialog3 && downloadHandleArr2[0] == downloadHandle2) {
                    imageView2.setImageDrawable(new BitmapDrawable(batchIconDialog2.activity.getResources(), bitmap));
                    return;
                } else {
                    bitmap.recycle();
                    return;
                }
            default:
                BatchModePanel iconLibraryPage = (BatchModePanel) owner;
                String errorMessage = (String) name;
                SheetDialog sheetDialog4 = holder;
                Dialog dialog = sheetDialog4.dialog;
                String appLabel = (String) payload;
                AlphaFadeView alphaFadeView3 = (AlphaFadeView) iconA;
                AlphaFadeView alphaFadeView4 = (AlphaFadeView) iconB;
                // busy is cleared whatever the outcome, before the button states are refreshed at
                // the end.
                iconLibraryPage.busy = false;
                // A null errorMessage means the reset succeeded: observers are notified, the sheet
                // closes, and a toast appears only while the panel is active.
                if (errorMessage == null) {
                    PairingManager.getInstance(iconLibraryPage.activity3).notifyObservers();
                    dialog.dismiss();
                    if (iconLibraryPage.active) {
                        Toaster.forActivity(iconLibraryPage.activity3).enqueue(iconLibraryPage.localize(TagKeys.concat("已恢复「", appLabel, "」默认图标"), "Default icon restored for " + appLabel), 1);
                    }
                } else if (iconLibraryPage.optionsPopup == sheetDialog4) {
                    // A failure is shown only if this sheet is still the panel's options popup.
                    // The sheet becomes cancelable and enabled again, shows the error, and moves
                    // focus to the second button.
                    dialog.setCancelable(true);
                    sheetDialog4.root.setEnabled(true);
                    alphaFadeView3.setEnabled(true);
                    alphaFadeView4.setEnabled(true);
                    sheetDialog4.addMessage(errorMessage);
                    alphaFadeView4.requestFocus();
                }
                iconLibraryPage.updateButtonStates();
                return;
        }
    }

    /**
     * Builds the kind 3 task. The argument order differs from the field order: appLabel goes in
     * payload and the two buttons go in iconA and iconB.
     */
    public IconUpdateTask(BatchModePanel iconLibraryPage, String errorMessage, SheetDialog sheetDialog, String appLabel, AlphaFadeView alphaFadeView, AlphaFadeView alphaFadeView2) {
        this.taskKind = 3;
        this.owner = iconLibraryPage;
        this.name = errorMessage;
        this.holder = sheetDialog;
        this.payload = appLabel;
        this.iconA = alphaFadeView;
        this.iconB = alphaFadeView2;
    }

    /**
     * General constructor for kinds 0 and 1. The caller passes taskKind and must pass values of
     * the types that case casts to, or run() throws ClassCastException.
     */
    public IconUpdateTask(Object owner, Object iconA, Object iconB, SheetDialog holder, Serializable name, View payload, int taskKind) {
        this.taskKind = taskKind;
        this.owner = owner;
        this.iconA = iconA;
        this.iconB = iconB;
        this.holder = holder;
        this.name = name;
        this.payload = payload;
    }
}
