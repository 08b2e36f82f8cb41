/*
 * One dismiss listener is shared by many dialogs: kind picks the owner type and token holds the
 * dialog or wrapper that was shown. Most kinds first check that the owner's stored dialog is still
 * this token, so a late dismiss from a replaced dialog cannot clear the newer one. On a match they
 * drop the dialog reference and release bitmaps or sessions. They then return focus to the view
 * that had it before, often followed by the owner's close callback.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import app.core.TaskRunner;
import app.media.AboutInfo;

import home.quiet.tv.ChildBlockActivity;
import home.quiet.tv.RemoteNodeBridge;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final Object target, token;
    public final int kind;
    public DismissHandler(Object owner, Object value, int option) {
        kind = option;
        target = owner;
        token = value;
    }

    @Override public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0 -> { CoverSheetController c = (CoverSheetController) target;
            SheetDialog d = (SheetDialog) token;
            if (c.dialogHolder == d) c.onClosed(); }
            case 1 -> { AppsPanel p = (AppsPanel) target;
            DesktopBackupManager d = (DesktopBackupManager) token;
            if (p.activeDialog == d) p.activeDialog = null;
            p.restoreFocusIfNeeded(); }
            case 2 -> { BootSettingsController c = (BootSettingsController) target;
            SheetDialog d = (SheetDialog) token;
            if (c.sheet == d) {
                c.sheet = null;
                // requestId is bumped so it no longer equals any id captured while this sheet was
                // open.
                c.requestId++;
                View focus = c.focusedView;
                // Focus goes back only to a view that is still shown; requestFocusFromTouch lets
                // it take focus even in touch mode.
                if (focus != null && focus.isShown()) focus.requestFocusFromTouch();
                c.onDone.run();
            } }
            case 3 -> { ChildBlockActivity a = (ChildBlockActivity) target;
            PromptDialog d = (PromptDialog) token;
            // The background bitmap is cleared whether or not this dialog is still the pending
            // one.
            d.background.clearBitmap();
            if (a.pendingDialog == d.dialog) a.pendingDialog = null; }
            case 4 -> { ChildModePanel p = (ChildModePanel) target;
            PromptDialog d = (PromptDialog) token;
            d.background.clearBitmap();
            if (p.pendingDialog == d.dialog) p.pendingDialog = null;
            // Row focus moves only once the panel has loaded.
            if (p.loaded) p.focusRowFrom(3); }
            case 5 -> { ChildModePanel p = (ChildModePanel) target;
            DesktopBackupManager d = (DesktopBackupManager) token;
            if (p.pendingDialog == d.store) p.pendingDialog = null;
            if (p.loaded) p.focusPreviousRow(2); }
            case 6 -> { DesktopGuard g = (DesktopGuard) target;
            SheetDialog d = (SheetDialog) token;
            if (g.sheet == d) {
                g.pause();
                g.logView.reset();
                // The QR bitmap is recycled and the field nulled in the same step, so a second
                // dismiss cannot recycle it again.
                if (g.qrBitmap != null) {
                    g.qrBitmap.recycle();
                    g.qrBitmap = null;
                }
                g.sheet = null;
                View focus = g.focusedView;
                if (focus != null && focus.isShown()) focus.requestFocusFromTouch();
                g.onDone.run();
            } }
            case 7 -> { MediaImportDialog i = (MediaImportDialog) target;
            SheetDialog d = (SheetDialog) token;
            if (i.dialog == d) {
                i.resetSession();
                i.dialog = null;
                // The background task runs only when a media item was chosen but no file was
                // selected. The item reference is cleared right after, either way.
                if (!i.fileSelected && i.selectedMedia != null) i.executor.execute(
                        new TaskRunner(19, i.selectedMedia));
                i.selectedMedia = null;
                i.nameField = null;
                i.typeSelector = null;
                i.server = null;
                View f = i.previousFocus;
                // This owner checks isAttachedToWindow rather than isShown, and forgets
                // previousFocus afterwards.
                if (f != null && f.isAttachedToWindow()) f.requestFocusFromTouch();
                i.previousFocus = null;
            } }
            case 8 -> { MediaLibraryPanel p = (MediaLibraryPanel) target;
            SheetDialog d = (SheetDialog) token;
            if (p.removeDialog == d) {
                p.removeDialog = null;
                // removeId is reset to the empty string, not null.
                p.removeId = "";
                p.confirmPending = false;
            } }
            case 9 -> { WallpaperSettings s = (WallpaperSettings) target;
            SheetDialog d = (SheetDialog) token;
            if (s.detailsDialog == d) {
                s.detailsDialog = null;
                s.detailTitle = null;
                s.detailSubtitle = null;
                s.detailName = null;
                s.detailOverview = null;
                s.detailContainer = null;
                s.disclaimerText = null;
                s.refreshButton = null;
                s.tmdbLogo = null;
                // The TaskRunner is posted only if the row is still shown, and only after all
                // detail view references are dropped.
                if (s.detailsRow.isShown()) s.detailsRow.post(
                        new TaskRunner(22, s.detailsRow));
            } }
            case 10 -> { FileTransferPage p = (FileTransferPage) target;
                         AboutInfo a = (AboutInfo) token;
            if (p.dialog == a.host) p.dialog = null;
            // DispatchRunnable2 kind 5 calls focusList; posting it to folderList runs it after
            // this dismiss returns.
            if (p.active) p.folderList.post(
                    new DispatchRunnable2(p, 5)); }
            case 11 -> { HelpSheet s = (HelpSheet) target;
            SheetDialog d = (SheetDialog) token;
            if (s.sheet == d) {
                s.resetContent();
                s.sheet = null;
                View focus = s.focusedView;
                if (focus != null && focus.isShown()) focus.requestFocusFromTouch();
                s.host.run();
            } }
            case 12 -> { BatchModePanel p = (BatchModePanel) target;
            SheetDialog d = (SheetDialog) token;
            if (p.optionsPopup == d) p.optionsPopup = null;
            if (p.active) {
                // Button states are refreshed first so the isEnabled check sees current state.
                // Focus goes to the restore button when it is enabled, otherwise to the current
                // item.
                p.updateButtonStates();
                if (p.restoreButton.isEnabled()) p.restoreButton.requestFocus();
                else p.focusCurrentItem();
                p.restoreFocusIfPending();
            } }
            case 13 -> { DiagnosticsController p = (DiagnosticsController) target;
            DesktopBackupManager d = (DesktopBackupManager) token;
            if (p.dialog == d.store) {
                p.dialog = null;
                p.statusView = null;
            } }
            case 14 -> { SourceSheet s = (SourceSheet) target;
            SheetDialog d = (SheetDialog) token;
            if (s.sheet == d) {
                s.stop();
                s.statusPoller.cancelPending();
                s.sheet = null;
                View focus = s.previousFocus;
                if (focus != null && focus.isShown()) focus.requestFocusFromTouch();
                s.onClose.run();
            } }
            case 15 -> { StatusRefresher r = (StatusRefresher) target;
            // The dialog sits in a one-element array so it can be set after this listener is
            // created; it is dismissed only if it was set.
            Dialog[] holder = (Dialog[]) token;
            // The listener is removed even when no dialog was stored.
            RemoteNodeBridge.listeners.remove(r);
            Dialog d = holder[0];
            if (d != null) d.dismiss(); }
            case 16 -> { WallpaperUploadController m = (WallpaperUploadController) target;
            UploadDialog d = (UploadDialog) token;
            // Unlike most kinds, this one has no identity check. Every dismiss clears the upload
            // state, stops the executor with shutdownNow and takes the overlay.
            m.dialog = null;
            m.server = null;
            m.closeSession("dialog_dismissed");
            d.qrImage.setImageDrawable(null);
            d.background.clearBitmap();
            d.executor.shutdownNow();
            WallpaperCommand o = m.overlay;
            m.overlay = null;
            if (o != null) {
                String fileName = m.uploadUrl;
                WallpaperScreen s = o.owner;
                WallpaperStore settings = s.settings;
                if (s.picker != null) {
                    // If the uploaded name matches a catalog entry, it becomes the current key and
                    // its themeId becomes the picker selection. The picker is rebuilt whenever it
                    // exists, matched or not.
                    if (fileName != null && settings.copyCatalog().findEntry(fileName) != null) {
                        s.currentKey = fileName;
                        s.pickerSelected = settings.copyCatalog().findEntry(fileName).themeId;
                    }
                    s.rebuildPicker(s.currentKey, true);
                }
            } }
            default -> { WeatherSettingsSheet s = (WeatherSettingsSheet) target;
            SheetDialog d = (SheetDialog) token;
            if (s.dialog == d) {
                s.dialog = null;
                s.pendingState = "";
                // syncLocation runs before locationWanted is read, and the close callback runs
                // before focus is restored.
                s.syncLocation();
                if (s.locationWanted) s.onClose.run();
                if (s.locationWanted) {
                    View focus = s.focusedView;
                    if (focus != null && focus.isShown()) focus.requestFocusFromTouch();
                }
            } }
        }
    }
}
