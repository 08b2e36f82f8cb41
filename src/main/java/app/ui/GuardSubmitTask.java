package app.ui;

/**
 * Runs a confirmed desktop-management action of the desktop management sheet on the desktop
 * worker; {@code kind} 1 runs the action with the state revision the confirmation was opened
 * with, and hands the result (or the error text) back to the sheet on the UI thread.
 */
public final class GuardSubmitTask implements Runnable {
    public final DesktopGuard owner;
    public final String actionId;
    public final String revision;
    public final int kind;

    public GuardSubmitTask(DesktopGuard owner, String actionId, String revision, int kind) {
        this.owner = owner;
        this.actionId = actionId;
        this.revision = revision;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default: {
                org.json.JSONObject result = null;
                String error = "";
                try {
                    // The action stops early once the sheet is gone.
                    result = owner.services.runJson(actionId, revision, () -> !owner.isShowing(), true);
                } catch (Exception e) {
                    error = TvClient.errorMessage(e);
                }
                owner.activity.runOnUiThread(new ResultRunnable(owner, result, error, 0));
                break;
            }
        }
    }
}
