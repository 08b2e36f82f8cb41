/*
 * Single cancel listener that acts by kind on a target of the matching type: kind 0 finishes a
 * media import, kind 1 finishes HomeAppActionsActivity, kind 2 passes the cancel to the sheet's
 * back handling, and any other kind plays sound effect 2. A target of the wrong type for its kind
 * throws ClassCastException on the cast.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import home.quiet.tv.HomeAppActionsActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final Object target;
    public final int kind;

    public DialogCancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0: {
                ((MediaImportDialog) target).finishImport();
                break;
            }

            case 1: {
                HomeAppActionsActivity activity = (HomeAppActionsActivity) target;
                activity.finish();
                break;
            }

            case 2: {
                HomeButtonSheet sheet = (HomeButtonSheet) target;
                sheet.onBack();
                break;
            }

            default: {
                ((AlertDialog) target).getContext();
                SoundEffects.playSound(2);
                break;
            }
        }
    }
}
