package app.ui;

import app.action.Actions;

import java.io.File;

/**
 * actionId picks the button; any id outside 0 to 7 commits the chosen candidate file.
 */
public final class ButtonClickListener
implements Runnable {
    public final int actionId;
    public final CoverSheetController owner;

    public ButtonClickListener(CoverSheetController owner, int n) {
        this.actionId = n;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0: {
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
                // While committing is set, a second background task is not started.
                if (this.owner.committing) return;
                this.owner.setCommitting(true);
                String cmd = this.owner.packageName;
                this.owner.executor.execute((Runnable)new CoverImageTask(this.owner, cmd, 0));
                return;
            }
            case 3: {
                // Unlike case 0, this is ignored while a commit is in progress.
                if (this.owner.committing) return;
                if (this.owner.restoreDefault) {
                    this.owner.resetToDefaultCover();
                    return;
                }
                this.owner.dismiss();
                return;
            }
            case 4: {
                this.owner.wide = true;
                // The status is cleared and the content rebuilt before the connection starts.
                this.owner.statusMessage = "";
                this.owner.buildContent();
                this.owner.startConnection();
                return;
            }
            case 5: {
                if (this.owner.committing) return;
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
                this.owner.cancelTask();
                // The running task is cancelled before its candidate is deleted.
                this.owner.deleteCandidate();
                this.owner.wide = false;
                this.owner.buildContent();
                return;
            }
        }
        if (this.owner.committing) return;
        // A commit needs both a choice and a candidate file.
        if (!this.owner.chosen) return;
        if (this.owner.candidateFile == null) return;
        // File and package are captured into locals before handing them to the background task.
        File file = this.owner.candidateFile;
        String packageName = this.owner.packageName;
        this.owner.setCommitting(true);
        this.owner.executor.execute(new Actions.DispatchTask(this.owner, packageName, file, 8));
    }
}
