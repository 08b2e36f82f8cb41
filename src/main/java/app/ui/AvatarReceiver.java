package app.ui;

import android.view.View;

import java.io.File;

/**
 * Stages a received avatar file in the management dialog until the user saves.
 */
public final class AvatarReceiver {

    public final GreetingDialog owner;

    public AvatarReceiver(GreetingDialog owner) {
        this.owner = owner;
    }

    /**
     * Replaces any earlier staged avatar and shows a status message.
     * @param file Received avatar file.
     * @return {@code true} when the staged avatar was accepted.
     */
    public boolean acceptAvatarFile(File file) {
        // A file is refused with no open dialog, during an operation, or while other edits are
        // unsaved.
        if (owner.dialog == null || owner.busy || owner.dirty) {
            return false;
        }
        // Discards the previously staged file first, so at most one avatar is staged.
        owner.discardAvatarFile();
        owner.avatarFile = file;
        owner.avatarEnabled = true;
        owner.statusText.setText(owner.localize("头像已接收，请保存", "Avatar received. Select Save to apply."));
        Toaster.applyStatusIcon(owner.statusText, 4);
        owner.statusText.setVisibility(View.VISIBLE);
        owner.refreshState();
        return true;
    }
}
