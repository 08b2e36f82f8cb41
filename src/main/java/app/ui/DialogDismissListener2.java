/*
 * Handles the dismissal of the controller's panel dialog (kind 0) or of its delete dialog (other
 * kinds). It first checks that the dismissed dialog is still the one the controller holds, so a
 * stale dialog changes nothing.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final FileToolsController owner;
    public final SheetDialog dialog;

    public DialogDismissListener2(FileToolsController owner, SheetDialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override public void onDismiss(DialogInterface dismissed) {
        switch (kind) {
        case 0: {
            if (owner.panel != dialog) return;
            owner.dismissDeleteConfirm();
            owner.panel = null;
            // Bumping both tokens makes any token value captured before this dismissal differ from
            // the current one.
            owner.requestToken++;
            owner.loadToken++;
            owner.externalActivityOpen = false;
            owner.releasePreview();
            // The draft is discarded only when no operation is running.
            if (!owner.busy) owner.releaseRequest();
            View focus = owner.previousFocus;
            if (focus != null && focus.isShown()) focus.requestFocusFromTouch();
            owner.onDone.run();
            return;
        }
        default: {
            if (owner.deleteDialog != dialog) return;
            owner.deleteDialog = null;
            owner.focusKey = owner.deleteConfirmFocus;
            // A requested reload runs here only in the list phase; in any other case the view is
            // just redrawn.
            if (owner.pendingReload && owner.phase.equals("list")) {
                owner.loadList();
            } else {
                owner.render();
            }
            return;
        }
        }
    }
}
