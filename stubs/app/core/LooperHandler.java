package app.core;

import android.os.Handler;

/** The app's second name for media3's SystemHandlerWrapper (see HandlerWrapper). */
public class LooperHandler extends HandlerWrapper {
    public LooperHandler(Handler handler) {
        super(handler);
    }
}
