/*
 * One TextWatcher serves several screens, with kind choosing how the new text updates target: a
 * media import name, a wallpaper custom interval, a note draft, a source port, or a delayed region
 * search. Only onTextChanged acts, and target must be the class its kind expects or the cast
 * fails.
 */
package app.ui;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeWatcher implements TextWatcher {

    public final Object target;
    public final int kind;

    public TextChangeWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int count, int after) {
        switch (kind) {
            case 0:
                ((MediaImportDialog) target).fileName = sequence.toString();
                ((MediaImportDialog) target).nameEdited = true;
                ((MediaImportDialog) target).updateButtons();
                break;

            case 1: {
                WallpaperSettings settings = (WallpaperSettings) target;
                // Only typing in the field itself counts as an edit.
                if (settings.customIntervalInput.hasFocus()) {
                    settings.customIntervalText = sequence.toString();
                    settings.intervalEdited = true;
                    settings.settingsChanged = true;
                    settings.errorMessage = "";
                    settings.refreshView();
                }
                break;
            }

            case 2:
                ((NoteController) target).draft = sequence.toString();
                ((NoteController) target).counterView.setText(sequence.length() + " / 60");
                NoteController.setViewEnabled(((NoteController) target).saveButton,
                        !((NoteController) target).saving
                        && (((NoteController) target).confirming
                                || !((NoteController) target).draft.trim().isEmpty()));
                break;
            case 3:
                ((SourceSheet) target).port = sequence.toString();
                break;
            default: {
                RegionPicker picker = (RegionPicker) target;
                // Typing two characters within 180 ms posts twice, but the second post removes the
                // first, so timeoutTask runs once, 180 ms after the last change; searchId is
                // raised on every change.
                picker.searchId++;
                Handler handler = picker.mainHandler;
                // Restarts the 180 ms delay before the search runs.
                handler.removeCallbacks(picker.timeoutTask);
                handler.postDelayed(picker.timeoutTask, 180L);
                break;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
