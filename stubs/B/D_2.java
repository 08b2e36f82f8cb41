package B;

import android.os.Message;

/** Stand-in for media3's SystemHandlerWrapper.SystemMessage (minified B.D_2): a is the message. */
public final class D_2 {
    public Message a;

    /** sendToTarget */
    public final void b() {
        Message m = a;
        a = null;
        m.sendToTarget();
    }
}
