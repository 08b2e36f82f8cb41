/*
 * Pairs a long token with a target object, read differently by each callback. The listener
 * callback reports a timeout for the target name. The store callback restores from the "auto"
 * source only while the executor's request count still equals the token and the store has changes.
 * The settings callback records the token as the elapsed value for the target key.
 */
package app.dispatch;

import app.core.ListenerEvent;

import app.ui.BackupExecutor;
import app.ui.BackupStore;
import app.ui.ContentLoader;
import app.ui.JsonReadable;
import app.ui.QuizSettingsStore;

import java.io.IOException;

import org.json.JSONException;

public final class TokenCallback implements ListenerEvent, JsonReadable, ContentLoader {
    public final Object target;
    public final long token;

    public TokenCallback(long token, Object target) {
        this.target = target;
        this.token = token;
    }

    @Override
    public void accept2(Object value) {
        String name = ((String) this.target);
        SessionListener listener = ((SessionListener) value);
        listener.onTimeout(name, token);
    }

    @Override
    public Object load(BackupStore l) throws IOException {
        BackupExecutor b = ((BackupExecutor) target);
        // A newer request makes this one stale. For example, with token 4 and a current count of
        // 5, the result is null without checking the store.
        return b.requestCount.get() == token && l.hasChanges() ? l.resolveRestoreSource("auto") : null;
    }

    @Override
    public void readFrom(QuizSettingsStore o) throws IOException, JSONException {
        o.setElapsed((String) target, token);
    }

    /**
     * context and time are not stored; only target and token are kept.
     */
    public TokenCallback(EventContext context, String target, long token, long time) {
        this.target = target;
        this.token = token;
    }
}
