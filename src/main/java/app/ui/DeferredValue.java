/*
 * Posts a DispatchRunnable for this key to the main looper at construction. The ready latch starts
 * at one, so a single countDown releases waiters, and value is volatile so it can be read across
 * threads.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public final class DeferredValue {
    public final String key;
    public final CountDownLatch ready = new CountDownLatch(1);
    public volatile Object value;

    public DeferredValue(Context context, String key) {
        this.key = key;
        new Handler(Looper.getMainLooper()).post(
                new DispatchRunnable(this, context, 1));
    }
}
