/*
 * Handles the result of an install-session check for an UpdateManager and decides whether to keep
 * the install, fail, or start it over. A result whose token no longer matches the manager's
 * attemptId is dropped. A success only counts for the session that is stored as current or being
 * cleaned up. A finished failure clears that session's records and restarts the install.
 */
package app.ui;

public final class InstallCheckTask implements Runnable {
    public final String token;
    public final boolean success;
    public final int sessionId;
    public final UpdateManager installer;
    public final boolean finished;

    public InstallCheckTask(UpdateManager installer, String token, boolean success, int sessionId, boolean finished) {
        this.installer = installer;
        this.token = token;
        this.success = success;
        this.sessionId = sessionId;
        this.finished = finished;
    }

    @Override
    public final void run() {
        UpdateManager installerImpl = installer;
        String expectedToken = token;
        boolean success = this.success;
        int session = sessionId;
        boolean finished = this.finished;
        // A result from an older attempt is ignored entirely.
        if (!expectedToken.equals(installerImpl.attemptId)) {
            return;
        }
        installerImpl.installing = false;
        // In phase 10 only a state notification is sent, and the result is otherwise not applied.
        if (installerImpl.phase == 10) {
            installerImpl.notifyStateChanged();
            return;
        }
        if (success) {
            int storedSession = installerImpl.prefs.getInt("installSession", -1);
            // Example: the result is for session 5 while prefs store installSession 7 and
            // installCleanup -1, so it is treated as stale and only notifies.
            if (storedSession != session && installerImpl.prefs.getInt("installCleanup", -1) != session) {
                installerImpl.notifyStateChanged();
                return;
            }
        }
        if (success) {
            // Phases 7 and 8 are kept as they are; any other phase moves to 6.
            if (installerImpl.phase != 7 && installerImpl.phase != 8) {
                installerImpl.phase = 6;
            }
            installerImpl.uiDirty = true;
            installerImpl.notifyStateChanged();
            return;
        }
        // A failure that did not finish is reported instead of being retried automatically.
        if (!finished) {
            installerImpl.failWith("上次安装任务无法结束，请重试或通过电脑更新");
            return;
        }
        // Only records that refer to this same session are cleared, in memory and in prefs, before
        // the install restarts.
        if (installerImpl.installSessionId == session) {
            installerImpl.installSessionId = -1;
        }
        if (installerImpl.prefs.getInt("installSession", -1) == session) {
            installerImpl.prefs.edit().remove("installSession").remove("installPhase").apply();
        }
        installerImpl.startInstall();
    }
}
