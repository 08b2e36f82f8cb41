/*
 * One listener class serves many dialog owners: the constructor's kind picks one switch branch,
 * and target is cast to that branch's owner type, so a mismatched pair throws ClassCastException
 * on the first key. Kinds 0 to 15 each have a branch, and any other value, negative included,
 * reaches the weather-settings default. Most branches consume back and escape on both down and up
 * but act only on the up, so one press acts once and the dialog's own back handling never sees it.
 * Kind 2 filters digits, kind 11 reorders slots with the d-pad, and kind 12 hands every key to
 * KeyTracker.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import app.action.AnswerRecord;
import app.common.Clock;
import home.quiet.tv.HomeAppActionsActivity;

import java.util.ArrayList;
import java.util.Collections;

/** Routes dialog key events to the owner selected by {@code kind}. */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    /**
     * Fixed at construction and read on every key, so one instance always takes the same branch.
     */
    public final int kind;
    /**
     * Must be the type that its kind's branch casts to, for example a CoverSheetController for 0,
     * an EditText for 2 and an AlertDialog for 12.
     */
    public final Object target;

    public DialogKeyListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the event; false passes it on to the focused view and the
        // dialog's default key handling.
        switch (kind) {
            case 0: {
                CoverSheetController sheet = (CoverSheetController) target;
                // During a commit, back falls through to the dialog's default handling.
                if (!sheet.committing
                        && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
                    // The holder check keeps a second up from calling dismiss while a close is
                    // already in progress.
                    if (event.getAction() == KeyEvent.ACTION_UP && sheet.dialogHolder != null) {
                        sheet.dismiss();
                    }
                    // Returned for the down as well as the up, so while not committing back never
                    // reaches the dialog's own handling and closes only through sheet.dismiss().
                    return true;
                }
                return false;
            }
            case 1: {
                BootSettingsController controller = (BootSettingsController) target;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        SheetDialog sheetDialog = controller.sheet;
                        // With no sheet the key is still consumed, so back does nothing rather
                        // than falling through to the dialog.
                        if (sheetDialog != null) {
                            sheetDialog.dialog.dismiss();
                        }
                    }
                    return true;
                }
                return false;
            }
            case 2: {
                EditText field = (EditText) target;
                // -1 marks a non-digit; a digit is its offset from the zero key code, e.g.
                // KEYCODE_7 (14) minus KEYCODE_0 (7) gives 7, and numpad digits map the same way.
                int digit = -1;
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    digit = keyCode - KeyEvent.KEYCODE_0;
                } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                    digit = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
                }
                if (digit >= 0) {
                    // Digits are appended on key release, up to six characters
                    if (event.getAction() == KeyEvent.ACTION_UP && field.length() < 6) {
                        field.append(String.valueOf(digit));
                    }
                    // Digit downs, and ups once six characters are present, are consumed too, so
                    // the field never inserts a digit itself and these keys cannot push it past
                    // six.
                    return true;
                }
                // Delete, letters and navigation keys still reach the field and the dialog.
                return false;
            }
            case 3: {
                QuizQuestionEditor editor = (QuizQuestionEditor) target;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // In edit mode back first leaves edit mode and redraws; only a back
                        // outside edit mode dismisses the dialog.
                        if (editor.editing) {
                            editor.editing = false;
                            editor.refresh();
                        } else {
                            SheetDialog sheetDialog = editor.dialog;
                            if (sheetDialog != null) {
                                sheetDialog.dialog.dismiss();
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
            case 4: {
                AnswerRecord record = (AnswerRecord) target;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        SheetDialog sheetDialog = (SheetDialog) record.dialog;
                        // With no dialog recorded the key is still consumed and nothing is
                        // dismissed.
                        if (sheetDialog != null) {
                            sheetDialog.dialog.dismiss();
                        }
                    }
                    return true;
                }
                return false;
            }
            case 5: {
                DesktopGuard guard = (DesktopGuard) target;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Back goes to the guard's own handler instead of closing the dialog here.
                        guard.onBackPressed();
                    }
                    return true;
                }
                return false;
            }
            case 6: {
                MediaImportDialog importDialog = (MediaImportDialog) target;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        importDialog.finishImport();
                    }
                    return true;
                }
                return false;
            }
            case 7: {
                FileToolsController tools = (FileToolsController) target;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        tools.handleBack();
                    }
                    return true;
                }
                return false;
            }
            case 8: {
                GreetingDialog greeting = (GreetingDialog) target;
                // Read for every key, but dereferenced only for back or escape, and only when no
                // preview panel is open.
                UploadController menu = greeting.avatarLoader;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    // Nested state means a held back press, an open preview panel or an open
                    // overlay; each release then closes one layer, the preview before the overlay.
                    if (!greeting.backHeld && greeting.previewPanel == null && menu.overlay == null) {
                        // Nothing nested is open: plain back is left to the dialog itself
                        if (keyCode != KeyEvent.KEYCODE_ESCAPE) {
                            return false;
                        }
                        // Escape becomes a cancel of the dialog on release, skipped while
                        // greeting.closing is set.
                        if (event.getAction() == KeyEvent.ACTION_UP && !greeting.closing) {
                            greeting.dialog.dialog.cancel();
                        }
                    } else {
                        // Marking the down keeps its matching up in this branch, so one press
                        // closes exactly one layer even if the nested state changed before
                        // release.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            greeting.backHeld = true;
                        }
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            greeting.backHeld = false;
                            if (greeting.previewPanel != null) {
                                greeting.resetPreview(false);
                                greeting.phoneButton.requestFocusFromTouch();
                            } else {
                                menu.hideOverlay();
                            }
                            KeyTracker.flushPending();
                        }
                    }
                    return true;
                }
                return false;
            }
            case 9: {
                HelpSheet help = (HelpSheet) target;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        help.goBack();
                    }
                    return true;
                }
                return false;
            }
            case 10: {
                HomeAppActionsActivity activity = (HomeAppActionsActivity) target;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        activity.finish();
                        KeyTracker.flushPending();
                    }
                    return true;
                }
                return false;
            }
            case 11: {
                HomeButtonSheet sheet = (HomeButtonSheet) target;
                // Other keys are handled only during a move (movingSlots set, sheet not busy,
                // pendingSlots null); otherwise they pass through untouched.
                if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
                    if (sheet.movingSlots == null || sheet.busy || sheet.pendingSlots != null) {
                        return false;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Left/right moves the selected slot one position
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                            int step = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                            ArrayList slots = sheet.movingSlots;
                            if (slots != null) {
                                int from = slots.indexOf(sheet.selectedSlot);
                                int to = step + from;
                                // Moves past either end are ignored: with four slots and the
                                // selected one at index 0, left gives to = -1 and does nothing,
                                // while right swaps indexes 0 and 1; a selected slot absent from
                                // the list (from = -1) also does nothing.
                                if (from >= 0 && to >= 0 && to < sheet.movingSlots.size()) {
                                    Collections.swap(sheet.movingSlots, from, to);
                                    sheet.rebuild();
                                    sheet.postRefresh("slot-" + sheet.selectedSlot);
                                }
                            }
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        // An up flagged as canceled does not confirm the move.
                        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            sheet.confirmMove();
                        }
                    } else if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                        return false;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    sheet.onBack();
                }
                return true;
            }
            case 12:
                // Every key, back included, is delegated with the dialog's decor view, and
                // KeyTracker's result alone decides whether it is consumed.
                return KeyTracker.dispatch(
                        ((AlertDialog) target).getWindow().getDecorView(), event, new Clock(27));
            case 13: {
                NoteController memo = (NoteController) target;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    // The closed check stops a second close request once the note has closed.
                    if (event.getAction() == KeyEvent.ACTION_UP && !memo.closed) {
                        memo.requestClose();
                        KeyTracker.flushPending();
                    }
                    return true;
                }
                return false;
            }
            case 14: {
                SourceSheet source = (SourceSheet) target;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        source.goBack();
                    }
                    return true;
                }
                return false;
            }
            case 15: {
                UpdateDialog update = (UpdateDialog) target;
                if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
                    return false;
                }
                // A canceled release is consumed but does not close the update dialog.
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    update.onCloseClick();
                    KeyTracker.flushPending();
                }
                return true;
            }
            default: {
                WeatherSettingsSheet weather = (WeatherSettingsSheet) target;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        OptionSelector picker = weather.providerPicker;
                        // An open provider picker gets the press first; when commitIfChanged
                        // returns true, the press is spent there and the sheet stays open.
                        if (picker == null || !picker.commitIfChanged()) {
                            // From the consent page, back returns to the root page and clears
                            // pendingState instead of closing; from any other page it dismisses
                            // the sheet. page must not be null here.
                            if (weather.page.equals("consent")) {
                                weather.pendingState = "";
                                weather.page = weather.rootPage;
                                weather.rebuild();
                            } else {
                                SheetDialog sheetDialog = weather.dialog;
                                if (sheetDialog != null) {
                                    sheetDialog.dialog.dismiss();
                                }
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        }
    }
}
