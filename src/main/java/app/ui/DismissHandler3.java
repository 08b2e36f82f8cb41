/*
 * A dialog dismiss listener whose kind picks which owner's cleanup runs; target is cast to the
 * type that matches kind, so a kind and target of different types throws ClassCastException. Most
 * branches clear the owner's dialog reference and then restore focus or run the owner's follow-up
 * callback.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupWindow;

import app.action.AnswerRecord;

import home.quiet.tv.ApkInstallActivity;
import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeActivity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class DismissHandler3 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissHandler3(int codeIndex, Object context) {
        this.kind = codeIndex;
        this.target = context;
    }

        @Override
        public void onDismiss(DialogInterface dialog) {
            switch (kind) {
                case 0:
                    AdbManagementPanel panel = (AdbManagementPanel) this.target;
            // The listener is removed only if it was added, and the flag is cleared so a second
            // dismiss does not remove it again.
            if (panel.listening) {
                panel.adbManager.removeListener(panel.statusListener);
                panel.listening = false;
            }
            // The dialog reference is dropped before focusTask runs, so the follow-up sees the
            // panel with no dialog open.
            panel.dialog = null;
            panel.focusTask.run();
                    break;
                case 1:
                    ApkInstallActivity activity = (ApkInstallActivity) this.target;
            ExecutorService pool = ApkInstallActivity.executor;
            // Dismissing the install dialog ends the whole activity.
            activity.finish();
                    break;
                case 2:
                    ((QrDockController) this.target).release();
                    break;
                case 3:
                    ((ChildQrCard) this.target).dialog = null;
                    break;
                case 4:
                    ChildModePanel panel2 = (ChildModePanel) this.target;
            panel2.activeDialog = null;
            // Focus returns to the parents button only while the panel is still active.
            if (panel2.active) {
                panel2.parentsButton.requestFocusFromTouch();
            }
                    break;
                case 5:
                    QuizQuestionEditor editor = (QuizQuestionEditor) this.target;
            editor.dialog = null;
            // The dialog reference is cleared before onFailure runs, so that callback sees no open
            // dialog.
            editor.onFailure.run();
                    break;
                case 6:
                    AnswerRecord record = (AnswerRecord) this.target;
            record.dialog = null;
            ((FallbackAction) record.callback).run();
                    break;
                case 7:
                    GreetingDialog greeting = (GreetingDialog) this.target;
            AppManagementActivity currentActivity = greeting.activity;
            greeting.hideKeyboard();
            greeting.avatarLoader.hideOverlay();
            greeting.resetPreview(false);
            greeting.cancelPending(false);
            // The avatar file is kept while an upload is busy or the activity is only being
            // recreated for a configuration change.
            if (!greeting.busy && !currentActivity.isChangingConfigurations()) {
                greeting.discardAvatarFile();
            }
            greeting.dialog = null;
            greeting.inputField = null;
            View focusView = currentActivity.rootFrame.findViewWithTag("greeting");
            if (focusView != null) {
                focusView.requestFocusFromTouch();
            }
                    break;
                case 8:
                    HomeActivity activity2 = (HomeActivity) this.target;
            // Task 16 is posted rather than run, so it executes after this dismiss callback
            // returns.
            activity2.mainHandler.post(new HomeActivityTask(activity2, 16));
                    break;
                case 9:
                    HomeButtonSheet sheet = (HomeButtonSheet) this.target;
            // Each dismiss bumps sessionId and clears busy before the callback runs.
            sheet.sessionId++;
            sheet.busy = false;
            sheet.dialog = null;
            sheet.dismissCallback.run();
                    break;
                case 10:
                    ((BatchIconDialog) this.target).close();
                    break;
                case 11:
                    ((AppActionDialog) this.target).release();
                    break;
                case 12:
                    ((AvatarUploadSession) this.target).cancel();
                    break;
                case 13:
                    NoteController panel3 = (NoteController) this.target;
            panel3.hideKeyboard();
            panel3.dialog = null;
            panel3.editText = null;
            panel3.onDone.run();
                    break;
                case 14:
                    UpdateDialog updates = (UpdateDialog) this.target;
            updates.builder = null;
            updates.dialog = null;
            updates.state = "";
            View fallbackFocus = updates.focusedView;
            // Focus goes back to the saved view only if it is still shown on screen.
            if (fallbackFocus != null && fallbackFocus.isShown()) {
                updates.focusedView.requestFocusFromTouch();
            }
                    break;
                case 15:
                    WallpaperScreen screen = (WallpaperScreen) this.target;
            LinkedHashMap<View, Integer> snapshot = screen.pickerOriginalState;
            // Both counters are bumped first, then the picker, popup, playback and tiles are torn
            // down before visibilities are restored.
            ++screen.effectRevision;
            screen.pickerOpen = false;
            screen.cancelLongPress();
            screen.pickerFocusedView = null;
            ++screen.pickerIndex;
            screen.mediaStore.closeDialog();
            screen.picker = null;
            screen.applyBlurConfig();
            PopupWindow popup = screen.popup;
            if (popup != null) {
                popup.dismiss();
            }
            screen.playbackController.stop();
            screen.tileViews.clear();
            // 恢复打开对话框前隐藏的子视图
            for (Map.Entry<View, Integer> entry : snapshot.entrySet()) {
                entry.getKey().setVisibility(entry.getValue());
            }
            // The snapshot is emptied so the next picker opening records a fresh set of hidden
            // views.
            snapshot.clear();
            screen.shadeView.setBackgroundDrawable(new ShadeDrawable(0));
            if (screen.active) {
                // The wallpaper reloads only while the screen is active, but rotation is
                // rescheduled either way.
                screen.reloadWallpaper();
            }
            screen.scheduleRotation();
                    break;
                case 16:
                    RegionPicker picker = (RegionPicker) this.target;
            picker.connectionAdapter = null;
            picker.cancelPending(picker.online);
            picker.releaseImage();
            // When a list adapter exists, its dialog is reopened and focus goes to confirm when
            // online, otherwise to clear.
            if (picker.listAdapter != null) {
                picker.listAdapter.dialog.show();
                (picker.online ? picker.confirmButton : picker.clearButton).requestFocus();
            }
                    break;
                default:
                    DesktopSettingsPage page = (DesktopSettingsPage) this.target;
            page.dialog = null;
            page.focusTag = "general-system-settings";
            // Requires a view tagged focusTag under rootLayout. Skipped once the activity is
            // finishing.
            if (page.active && !page.activity.isFinishing()) {
                page.rootLayout.findViewWithTag(page.focusTag).requestFocusFromTouch();
            }
                    break;
            }
        }
}
