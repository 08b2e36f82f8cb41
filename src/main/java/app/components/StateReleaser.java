/*
 * Passes a ComponentState to ComponentManager.checkNotCancelled, which can throw
 * InterruptedIOException. Mode 0 always runs the check; other modes skip it when no state was
 * given, as happens for manifest fetches.
 */
package app.components;

import java.io.InterruptedIOException;

public final class StateReleaser {
    public final ComponentState state;
    public final int mode;

    public StateReleaser(ComponentManager componentManager, ComponentState componentState, int mode) {
        this.mode = mode;
        this.state = componentState;
    }

    public final void close() throws InterruptedIOException {
        switch (this.mode) {
            case 0:
                ComponentManager.checkNotCancelled(this.state);
                return;
            default:
                ComponentState componentState = this.state;
                if (componentState != null) {
                    ComponentManager.checkNotCancelled(componentState);
                    return;
                }
                return;
        }
    }
}
