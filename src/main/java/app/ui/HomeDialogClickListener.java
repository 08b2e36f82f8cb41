/*
 * Plays sound effect 2 on any dialog button click, whichever button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

public final class HomeDialogClickListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        SoundEffects.playSound(2);
    }
}
