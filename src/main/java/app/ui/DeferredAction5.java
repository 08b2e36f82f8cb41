/*
 * Runs one deferred quick panel step chosen by kind: 0 requests a load, 1 rebuilds and refreshes,
 * 2 rebuilds and then lays out the host's current entries or requests a load when there are none,
 * and any other kind rebuilds only a panel that is shown and not released.
 */
package app.ui;

/**
 * Runs one of several quick panel updates, selected by kind.
 */
public final class DeferredAction5 implements Runnable {

    public final int kind;

    public final QuickPanelView target;

    public DeferredAction5(QuickPanelView target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        final QuickPanelView panel = target;
        switch (kind) {
            case 0:
                target.requestLoad(null);
                return;
            case 1:
                target.rebuildPanel();
                target.refreshState();
                return;
            case 2:
                target.rebuildPanel();
                TimedList entries = panel.host.getPanel();
                if (entries != null) {
                    panel.applyLayout(entries);
                } else {
                    panel.requestLoad(null);
                }
                panel.refreshState();
                return;
            default:
                // This check keeps a hidden or released panel from being rebuilt.
                if (panel.shown && !panel.released) {
                    panel.rebuildPanel();
                }
        }
    }
}
