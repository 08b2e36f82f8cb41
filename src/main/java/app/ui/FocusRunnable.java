/*
 * Runs one of two follow-ups on a BootSettingsController, and does nothing when its sheet is not
 * showing. Kind 0 restores focus to the view tagged with tag. Other kinds show tag as the error
 * message, rebuild the sheet and queue a QuickControlTask.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

public final class FocusRunnable implements Runnable {
    public final int kind;
    public final BootSettingsController owner;
    public final String tag;

    public FocusRunnable(BootSettingsController bootSettingsController, String str, int kind) {
        this.kind = kind;
        this.owner = bootSettingsController;
        this.tag = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BootSettingsController bootSettingsController2 = this.owner;
                if (bootSettingsController2.isSheetShowing()) {
                    // A missing, disabled or hidden target falls back to the boot-home view,
                    // except while applying, when no view receives focus.
                    View findViewWithTag = bootSettingsController2.sheet.root.findViewWithTag(this.tag);
                    if (findViewWithTag == null || !findViewWithTag.isEnabled() || !findViewWithTag.isShown()) {
                        findViewWithTag = bootSettingsController2.applying ? null : bootSettingsController2.sheet.root.findViewWithTag("boot-home");
                    }
                    if (findViewWithTag != null) {
                        // requestFocusFromTouch also takes focus in touch mode. The view's drawing
                        // rect is then requested on screen so that scrolling parents bring it into
                        // view.
                        findViewWithTag.requestFocusFromTouch();
                        Rect rect = new Rect();
                        findViewWithTag.getDrawingRect(rect);
                        findViewWithTag.requestRectangleOnScreen(rect, false);
                        return;
                    }
                    return;
                }
                return;
            default:
                BootSettingsController bootSettingsController = this.owner;
                if (bootSettingsController.isSheetShowing()) {
                    // A null tag becomes an empty message, and the sheet is rebuilt to show it
                    // before the task is queued.
                    bootSettingsController.errorMessage = this.tag == null ? "" : this.tag;
                    bootSettingsController.rebuildSheet();
                    bootSettingsController.executor.execute(new QuickControlTask(bootSettingsController, 4));
                    return;
                }
                return;
        }
    }
}
