package B;

import android.os.Handler;

/**
 * Stand-in for media3's SystemHandlerWrapper (minified B.E_2): a is the wrapped handler. It is
 * the app's HandlerWrapper under its minified name.
 */
public final class E_2 extends app.core.HandlerWrapper {
    public final Handler a;

    public E_2(Handler handler) {
        super(handler);
        this.a = handler;
    }

    /** obtainSystemMessage */
    public static D_2 b() {
        return new D_2();
    }

    /** obtainMessage(what, obj) */
    public final D_2 a(int what, Object obj) {
        D_2 message = b();
        message.a = a.obtainMessage(what, obj);
        return message;
    }

    /** post */
    public final boolean c(Runnable runnable) {
        return a.post(runnable);
    }
}
