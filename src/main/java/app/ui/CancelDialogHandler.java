/*
 * Plays SoundEffects sound 2 whenever the dialog is cancelled; the constructor's context is not
 * kept, and every action value plays the same sound.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

public final class CancelDialogHandler implements DialogInterface.OnCancelListener {

    public final int action;

    public CancelDialogHandler(Context context, int action) {
        this.action = action;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (action) {
            case 0:
                SoundEffects.playSound(2);
                break;
            default:
                SoundEffects.playSound(2);
                break;
        }
    }
}
