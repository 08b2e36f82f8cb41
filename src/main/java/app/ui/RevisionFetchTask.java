/*
 * Runs one of two jobs, chosen by kind. Kind 0 starts a revision dispatch on the services'
 * executor; any other kind calls runJson and posts the outcome back to the UI thread.
 */
package app.ui;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class RevisionFetchTask implements Runnable {
    public final DesktopGuard loader;
    public final String packageName;
        public final String versionName;
    public final int kind;
    public RevisionFetchTask(DesktopGuard loader, String packageName, String versionName, int kind) {
        this.kind=kind;
        this.loader = loader;
        this.packageName = packageName;
        this.versionName = versionName;
    }
    @Override
    public final void run() { switch(kind){default:
        JSONObject response = null;
        String errorMessage = "";
        try {
            NegatedFlagCallable callback = new NegatedFlagCallable(loader, 0);
            response = loader.services.runJson(packageName, versionName, callback, true);
        }
        catch(Exception error) {
            // On failure the response stays null, and the converted error message goes to
            // ResultRunnable.
            errorMessage = TvClient.errorMessage(error);
        }
        loader.activity.runOnUiThread(new ResultRunnable(loader, response, errorMessage, 0));
        break;
case 0:
            // The busy flag keeps a second dispatch from starting while one is marked as running.
            if (loader.busy) return;
            loader.busy = true;
            // optString yields an empty string when state has no revision.
            final String revision = loader.state.optString("revision");
            ((ExecutorService) loader.services.store).execute(new app.dialog.DispatchTask(loader, packageName, versionName, revision, 5));
            break;
}
    }
}
