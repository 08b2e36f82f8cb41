/*
 * Delivers a null bitmap to a BitmapCallback when run. Every kind value takes the same path, so
 * kind does not change what the callback receives.
 */
package app.ui;

public final class CallbackRunner implements Runnable {
    public final int kind;
    public final BitmapCallback callback;

    public CallbackRunner(BitmapCallback callback, int kind) {
        super();
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.callback.onBitmapReady(null);
                return;
            case 1:
                this.callback.onBitmapReady(null);
                return;
            default:
                this.callback.onBitmapReady(null);
        }
    }
}
