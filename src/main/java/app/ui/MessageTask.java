package app.ui;

import android.os.Bundle;
import android.os.Message;

/**
 * Hands a VideoSession a reply made on its own side (kind 6): what and arg2 as the service would
 * send them, addressed to the session's id, with the given data.
 */
public final class MessageTask implements Runnable {
    public final VideoSession session;
    public final int what;
    public final int arg;
    public final Bundle data;
    public final int kind;

    public MessageTask(VideoSession session, int what, int arg, Bundle data, int kind) {
        this.session = session;
        this.what = what;
        this.arg = arg;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public void run() {
        Message message = Message.obtain(null, what, session.sessionId, arg);
        if (data != null) message.setData(data);
        session.handleMessage(message);
        message.recycle();
    }
}
