package app.core;

import android.os.Message;

/** Stand-in for media3's SystemHandlerWrapper.SystemMessage, under the app's name: one pending message. */
public final class ChoiceAction {
    public Message message;

    public final void sendToTarget() {
        Message m = message;
        recycle();
        m.sendToTarget();
    }

    public final void recycle() {
        message = null;
    }
}
