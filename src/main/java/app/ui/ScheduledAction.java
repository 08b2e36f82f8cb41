/*
 * Runnable posted for a WeatherView, with mode picking the step. Mode 0 requests a refresh only
 * once weather is ready; mode 1 reposts itself as mode 2, one message later; mode 2 runs and
 * clears the pending task, then marks part 2 ready for the token.
 */
package app.ui;

public final class ScheduledAction implements Runnable {
    public final long token;
    public final WeatherView target;
    public final int mode;

    public ScheduledAction(WeatherView target, long token, int mode) {
        this.mode = mode;
        this.target = target;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                if (this.target.weatherReady) {
                    this.target.scheduleRefresh(this.token);
                    break;
                }
                break;
            case 1:
                this.target.post(new ScheduledAction(this.target, this.token, 2));
                break;
            default:
                // Stale tokens and detached views are ignored.
                if (this.token == this.target.frameState.version && this.target.attached) {
                    if (this.target.pendingTask != null) {
                        this.target.pendingTask.run();
                        this.target.pendingTask = null;
                    }
                    this.target.frameState.markPartReady(2, this.token);
                    break;
                }
                break;
        }
    }
}
