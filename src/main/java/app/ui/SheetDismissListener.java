/*
 * Dismiss handler that acts only while the sheet still holds the dialog it was built for, so
 * dismissing a dialog that was already replaced changes nothing. The constructor used decides
 * which of sheet and help is set; the other stays null, so kind 11 needs the HelpSheet constructor
 * and every other kind the DesktopBackupSheet one.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * Kind 0 closes the backup sheet for good. Kind 11 closes the help sheet. Other kinds return to the
 * previous sheet, shown at its list screen.
 */
public final class SheetDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final DesktopBackupSheet sheet;
    public final SheetDialog expected;
    public final HelpSheet help;

    public SheetDismissListener(DesktopBackupSheet sheet, SheetDialog expected, int kind) {
        this.kind = kind;
        this.sheet = sheet;
        this.expected = expected;
        this.help = null;
    }

    public SheetDismissListener(HelpSheet help, SheetDialog expected, int kind) {
        this.kind = kind;
        this.sheet = null;
        this.expected = expected;
        this.help = help;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                // Kind 0 tears down the session and dialog reference and bumps exportToken before
                // refocusing; backupStore runs only when this dialog was still current.
                final DesktopBackupSheet sheet = this.sheet;
                SheetDialog dialogRef2 = this.expected;
                if (sheet.sheet == dialogRef2) {
                    sheet.cancelSession();
                    sheet.sheet = null;
                    sheet.exportToken++;
                    View focusView = sheet.focusedView;
                    // Focus goes back only to a view that is still shown.
                    if (focusView != null && focusView.isShown()) {
                        sheet.focusedView.requestFocusFromTouch();
                    }
                    sheet.backupStore.run();
                }
                return;
            case 11: {
                HelpSheet help = this.help;
                // Only the dialog that is still the help sheet tears the content down; a replaced
                // one is ignored.
                if (help.sheet == expected) {
                    help.resetContent();
                    help.sheet = null;
                    help.closeButton = null;
                    // As in kind 0, focus returns only to a view still on screen.
                    View focusView = help.focusedView;
                    if (focusView != null && focusView.isShown()) focusView.requestFocusFromTouch();
                }
                return;
            }
            default:
                final DesktopBackupSheet sheet2 = this.sheet;
                SheetDialog dialogRef = this.expected;
                if (sheet2.sheet == dialogRef) {
                    // State is captured before the reset: from the list screen, focus, error and
                    // notice are kept; from a record screen, focus moves to that record's tag, for
                    // selectedId 7 "backup-record-7", and both messages are cleared.
                    boolean hadListScreen = sheet2.screenName.equals("list");
                    String focus = hadListScreen ? sheet2.focusTag : "backup-record-" + sheet2.selectedId;
                    String errorText = hadListScreen ? sheet2.errorText : "";
                    String noticeText = hadListScreen ? sheet2.noticeText : "";
                    sheet2.cancelSession();
                    // previousSheet must be set here: it becomes the current sheet again, is then
                    // cleared, and its close button is looked up by the sheet-close tag.
                    sheet2.sheet = sheet2.previousSheet;
                    sheet2.previousSheet = null;
                    sheet2.closeButton = (Button) sheet2.sheet.root.findViewWithTag("sheet-close");
                    sheet2.selectedRecord = null;
                    sheet2.screenName = "list";
                    sheet2.focusTag = focus;
                    sheet2.noticeText = noticeText;
                    sheet2.errorText = errorText;
                    // The restored dialog is shown and rebuilt as the list; records reload only
                    // when coming back from a non-list screen.
                    sheet2.sheet.dialog.show();
                    sheet2.rebuildSheet();
                    if (!hadListScreen) {
                        sheet2.refreshRecords();
                    }
                }
                return;
        }
    }
}
