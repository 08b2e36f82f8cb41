/*
 * Runs the supplied Runnable on every draw pass of the view tree it is registered with, without
 * throttling.
 */
package app.ui;

import android.view.ViewTreeObserver;

// 每次绘制时执行给定回调。
public final class DrawCallbackListener implements ViewTreeObserver.OnDrawListener {
    public final Runnable callback;

    public DrawCallbackListener(Runnable callback) {
        this.callback = callback;
    }

    @Override public void onDraw() {
        callback.run();
    }
}
