/*
 * Checks sessions against one target format by name or key and by the session's own validity
 * checks. It also passes that target to state listeners.
 */
package app.dispatch;

import app.action.ActionOptions;

import app.core.ResultCallback;

import app.codec.DismissHandler;
import app.codec.StatusUpdate;
import app.codec.TargetKeys;

import app.media.MediaFormat2;

public final class TargetMatcher implements ResultCallback, StatusUpdate {
    public final MediaFormat2 target;

    public TargetMatcher(EventContext dispatcher, MediaFormat2 target, ActionOptions options) {
        this.target = target;
    }

    public TargetMatcher(MediaFormat2 target) {
        this.target = target;
    }

    /**
     * Returns 1 only when the session name equals the target label or its key, and the session
     * both matches and accepts the target. Otherwise it returns 0.
     */
    @Override
    public int matches(Object value) {
        DismissHandler sessions = (DismissHandler) value;
        if (!sessions.name.equals(target.label) && !sessions.name.equals(TargetKeys.getKey(target))) {
            return 0;
        }
        return sessions.matches(target, false) && sessions.isValid(target) ? 1 : 0;
    }

    @Override
    public void accept2(Object index) {
        ((SessionListener) index).onState(target);
    }
}
