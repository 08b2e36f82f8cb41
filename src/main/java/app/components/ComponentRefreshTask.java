/*
 * Mode 0 re-reads the installed state of both known components and then sends a single change
 * notification. Any other mode calls onChanged on every registered listener, on the thread that
 * runs the task.
 */
package app.components;

import java.util.Iterator;

public final class ComponentRefreshTask implements Runnable {
    public final ComponentManager manager;
    public final int mode;

    public ComponentRefreshTask(ComponentManager componentManager, int mode) {
        this.mode = mode;
        this.manager = componentManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                ComponentManager componentManager = this.manager;
                for (String id : new String[]{"weather", "tailscale"}) {
                    componentManager.restoreInstalled(id);
                }
                componentManager.notifyChanged();
                return;
            default:
                Iterator it = this.manager.listeners.iterator();
                while (it.hasNext()) {
                    ((ComponentListener) it.next()).onChanged();
                }
                return;
        }
    }
}
