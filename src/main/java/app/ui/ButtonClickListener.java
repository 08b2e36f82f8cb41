/*
 * Each instance serves one role. The ToolsPage constructor leaves owner null and the cover-sheet
 * constructor leaves page null, so onClick only works for the first and run only for the second.
 * In run, kinds 0 to 7 each return after their action, while any other kind falls through to the
 * commit path. Most actions that change state first check committing, so those buttons do nothing
 * while a commit is running.
 */
package app.ui;

import android.view.View;

import java.io.File;
import app.action.DispatchTask;

/**
 * Click handler chosen by kind. 0 opens page 6 and 1 shows the memos. Every other value opens the
 * "tailscale" component dialog.
 *
 * <p>Made with a cover sheet, it is instead the sheet's button action run as a Runnable: kind picks
 * the button; any kind outside 0 to 7 commits the chosen candidate file.
 */
public final class ButtonClickListener implements View.OnClickListener, Runnable {
    public final ToolsPage page;
    public final CoverSheetController owner;
    public final int kind;

    public ButtonClickListener(ToolsPage owner, int kind) {
        this.kind = kind;
        this.page = owner;
        this.owner = null;
    }

    public ButtonClickListener(CoverSheetController owner, int n) {
        this.kind = n;
        this.owner = owner;
        this.page = null;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                page.activity.showPage(6);
                return;
            case 1:
                page.memos.openDialog();
                return;
            default:
                QuietTvUtils.showComponentDialog(page.activity, "tailscale");
                return;
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Kinds 0 and 3 act the same way: if restoreDefault is set they reset to the
                // default cover, and otherwise they close the sheet; kind 3 is also ignored during
                // a commit.
                if (this.owner.restoreDefault) {
                    this.owner.resetToDefaultCover();
                    return;
                }
                this.owner.dismiss();
                return;
            }
            case 1: {
                this.owner.resetToDefaultCover();
                return;
            }
            case 2: {
                // setCommitting(true) runs before the task is queued, so a second press can't
                // start another CoverImageTask while the first is running.
                if (this.owner.committing) return;
                this.owner.setCommitting(true);
                String cmd = this.owner.packageName;
                this.owner.executor.execute((Runnable)new CoverImageTask(this.owner, cmd, 0));
                return;
            }
            case 3: {
                if (this.owner.committing) return;
                if (this.owner.restoreDefault) {
                    this.owner.resetToDefaultCover();
                    return;
                }
                this.owner.dismiss();
                return;
            }
            case 4: {
                // Switches to wide mode and rebuilds the content before the connection starts, so
                // the new layout is shown with no stale status text.
                this.owner.wide = true;
                this.owner.statusMessage = "";
                this.owner.buildContent();
                this.owner.startConnection();
                return;
            }
            case 5: {
                if (this.owner.committing) return;
                // Only sets the flag and rebuilds; the actual reset happens later through kinds 0
                // or 3.
                this.owner.restoreDefault = true;
                this.owner.statusMessage = "";
                this.owner.buildContent();
                return;
            }
            case 6: {
                this.owner.startConnection();
                return;
            }
            case 7: {
                if (this.owner.committing) return;
                // Cancels the running task before deleting the candidate, then leaves wide mode
                // and rebuilds.
                this.owner.cancelTask();
                this.owner.deleteCandidate();
                this.owner.wide = false;
                this.owner.buildContent();
                return;
            }
        }
        // Commit path: it needs no commit in progress, a choice made, and a candidate file before
        // it hands off to DispatchTask kind 8.
        if (this.owner.committing) return;
        if (!this.owner.chosen) return;
        if (this.owner.candidateFile == null) return;
        File file = this.owner.candidateFile;
        String packageName = this.owner.packageName;
        this.owner.setCommitting(true);
        this.owner.executor.execute(new DispatchTask(this.owner, packageName, file, 8));
    }
}
