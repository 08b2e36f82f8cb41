/*
 * Posts a DeferredAction2 to the host's settings view on the first run; later runs return early
 * while queued is true.
 */
package app.ui;

public final class OncePoster implements Runnable {
    public final LicensePage host;
    public boolean queued;

    public OncePoster(LicensePage host) { this.host = host; }

    @Override public void run() {
        if (queued) return;
        queued = true;
        host.settingsView.post(new DeferredAction2(18, this));
    }
}
