package app.core;

import android.os.Handler;

/** Stand-in for media3's SystemHandlerWrapper, under the app's name: handler is the wrapped Handler. */
public class HandlerWrapper {
    public final Handler handler;

    public HandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    /** obtainSystemMessage: a holder for one message, recycled after sending. */
    public static ChoiceAction newMessageAction() {
        return new ChoiceAction();
    }

    public final boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
