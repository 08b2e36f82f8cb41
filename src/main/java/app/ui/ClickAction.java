/*
 * Single click listener for a desktop settings page whose action code selects the behaviour:
 * toggling the hide-home-apps-on-second-screen setting, opening one of several controller sheets
 * with their state reset to a start screen, or launching system settings for any unknown code.
 */
package app.ui;

import android.view.View;

import java.io.IOException;

public final class ClickAction implements View.OnClickListener {
    public final int action;
    public final DesktopSettingsPage owner;

    public ClickAction(DesktopSettingsPage owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                DesktopSettingsPage page = this.owner;
                QuizSettingsStore quizSettingsStore = new QuizSettingsStore(page, 0);
                try {
                    // The toggle writes the inverse of the stored value, then notifies the
                    // PairingManager observers; an IOException skips the notify and shows the
                    // message.
                    quizSettingsStore.setSetting(!quizSettingsStore.isHideHomeAppsOnSecondScreen(), "hide-home-apps-on-second-screen");
                    PairingManager.getInstance(page.activity).notifyObservers();
                } catch (IOException e) {
                    page.showError(e.getMessage());
                }
                // The row is refreshed from the stored value even after a failed write, so it
                // reflects what was actually kept.
                page.secondScreenRow.updateState(quizSettingsStore.isHideHomeAppsOnSecondScreen());
                return;
            }
            case 1: {
                DesktopGuard desktopGuard = this.owner.activity.desktopGuard;
                // The guard is opened only when not already showing, after resetting its screen,
                // focus and messages so it starts on "home" with nothing left from the last use.
                if (!desktopGuard.isShowing()) {
                    desktopGuard.screen = "home";
                    desktopGuard.focusId = "";
                    desktopGuard.warningMessage = "";
                    desktopGuard.infoMessage = "";
                    desktopGuard.show();
                    return;
                }
                return;
            }
            case 2: {
                DesktopBackupSheet backupController = this.owner.activity.desktopBackupController;
                // The backup sheet is reset to its list screen with save focused and no selection,
                // then shown and its records refreshed, only when canShowSheet returns false.
                if (!backupController.canShowSheet()) {
                    backupController.screenName = "list";
                    backupController.focusTag = "backup-save";
                    backupController.errorText = "";
                    backupController.noticeText = "";
                    backupController.pendingNote = "";
                    backupController.pendingLabel = "";
                    backupController.selectedId = "";
                    backupController.selectedRecord = null;
                    backupController.showMainSheet();
                    backupController.refreshRecords();
                    return;
                }
                return;
            }
            case 3: {
                BootSettingsController bootSettingsController = this.owner.activity.syncController;
                // Same pattern: the boot settings sheet is reset to focus "boot-home" with no
                // pending target and shown only if not already showing.
                if (!bootSettingsController.isSheetShowing()) {
                    bootSettingsController.focusTarget = "boot-home";
                    bootSettingsController.pendingTarget = null;
                    bootSettingsController.errorMessage = "";
                    bootSettingsController.expectedTarget = "";
                    bootSettingsController.showSheet();
                    return;
                }
                return;
            }
            case 4:
                this.owner.activity.adbController.show();
                return;
            case 5:
                this.owner.activity.deviceController.showSheet();
                return;
            default:
                // Every code other than 0 to 5 lands here.
                this.owner.launchSystemSettings(false);
                return;
        }
    }
}
