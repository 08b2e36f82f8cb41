/*
 * Stores an install session id in UpdateManager memory and its preferences, then logs whether the
 * preference write committed.
 */
package app.ui;

public final class InstallSessionStore {

    public final UpdateManager installState;

    public InstallSessionStore(UpdateManager manager) {
        this.installState = manager;
    }

    public boolean saveSessionId(int sessionId) {
        // This is set before the commit, so memory keeps the new id even when commit() returns
        // false.
        installState.installSessionId = sessionId;
        boolean committed = installState.prefs.edit()
                .putInt("installSession", sessionId)
                .commit();
        installState.logUpdateEvent(sessionId, "created", "recorded=" + committed);
        return committed;
    }
}
