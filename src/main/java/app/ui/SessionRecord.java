/*
 * Holds one session's bookkeeping: the application context derived from the given context, a
 * category and detail, the guard's home captured at construction, and the start time in
 * milliseconds. The dispatch, runner, elapsed and attempt fields start unset and are filled in by
 * other code.
 */
package app.ui;

import android.content.Context;

import app.core.TaskRunner;

public final class SessionRecord {
    public final String home;
    public final Context context;
    public String category, detail;
    public boolean active = true, closed;
    public DispatchRunnable dispatch;
    public TaskRunner runner;
    public OperationTrace trace;
    public long elapsed, startMillis;
    public int attempt;

    public SessionRecord(HomeGuardController guard, OperationTrace trace, Context context, String category, String detail) {
        this.context = context.getApplicationContext();
        this.category = category;
        this.detail = detail;
        home = guard.getHome();
        startMillis = System.currentTimeMillis();
        this.trace = trace;
    }
}
