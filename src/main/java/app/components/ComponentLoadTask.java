/*
 * Runs one background job for a component id, choosing the job by mode. Mode 0 restores the
 * installed copy; any other mode downloads the signed manifest, verifies it and caches it in
 * verifiers. Each path clears its own pending marker in a finally block and then calls
 * notifyChanged, so listeners hear about completion even when the job fails.
 */
package app.components;

import java.io.IOException;

public final class ComponentLoadTask implements Runnable {
    public final String id;
    public final ComponentManager manager;
    public final int mode;

    public ComponentLoadTask(ComponentManager componentManager, String id, int mode) {
        this.mode = mode;
        this.manager = componentManager;
        this.id = id;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                try {
                    this.manager.restoreInstalled(this.id);
                } finally {
                    synchronized (this.manager) {
                        this.manager.queuedScans.remove(this.id);
                    }
                    this.manager.notifyChanged();
                }
                return;
            default:
                ComponentManager componentManager = this.manager;
                String id = this.id;
                try {
                    // With a null state, the StateReleaser skips cancellation checks and the
                    // progress listener only logs. verify rejects any revision lower than the one
                    // already recorded for this id.
                    ComponentManifest manifest = ComponentManifest.verify(componentManager.fetchManifest(id, new ComponentDownloader(new StateReleaser(componentManager, null, 1), new DownloadProgressListener(componentManager, id, null))), componentManager.loadPublicKey(), componentManager.getRevision(id));
                    synchronized (componentManager) {
                        componentManager.verifiers.put(id, manifest);
                    }
                } catch (IOException e) {
                    ComponentState componentState = (ComponentState) componentManager.states.get(id);
                    // The error text is stored only while the component is still missing, so a
                    // failed check leaves the message of an installed component alone.
                    if (componentState.status.equals("missing")) {
                        componentState.message = e.getMessage();
                    }
                } finally {
                    synchronized (componentManager) {
                        componentManager.pendingChecks.remove(id);
                        componentManager.suspended.add(id);
                    }
                    componentManager.notifyChanged();
                }
                return;
        }
    }
}
