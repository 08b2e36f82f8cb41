/*
 * Posts decoder-counter and item events to a Handler on behalf of a Looper2 callback. ActionTask
 * kind 0 reaches the callback's event queue through it. The mode is fixed at construction: mode 1
 * also checks the handler there, and in dispatch() mode 0 posts a SyncTask while other modes post
 * a SurfaceTask. Every post is skipped when handler is null.
 */
package app.dialog;

import android.os.Handler;

import java.util.Objects;

import app.action.DecoderCounters;
import app.action.Looper2;
import app.core.DispatchRunnable;
import app.player.ItemHolder;
import R.SurfaceTask;

public final class EventDispatcher extends TaskHost {
    public final int mode;
    public final Handler handler;
    public final Looper2 callback;

    public EventDispatcher(Handler handler, Looper2 callback, int mode) {
        super(callback);
        this.mode = mode;
        switch (mode) {
            case 1:
                // Without a callback there is nothing to post to.
                Handler validatedHandler = callback != null ? Objects.requireNonNull(handler) : null;
                this.handler = validatedHandler;
                this.callback = callback;
                break;
            default:
                this.handler = handler;
                this.callback = callback;
                break;
        }
    }

    private final void postEvent(DecoderCounters counters) {
        // Acquire the counters' lock so their latest values are visible.
        synchronized (counters) {}
        Handler hnd = this.handler;
        if (hnd != null) {
             SyncTask task = new SyncTask(this, counters, 0);
             hnd.post(task);
        }
    }

    public final void dispatch(DecoderCounters counters) {
        switch (this.mode) {
            case 0:
                postEvent(counters);
                return;
            default:
                // Locks the counters in the same way as postEvent() before posting.
                synchronized (counters) {}
                Handler hnd = this.handler;
                if (hnd != null) {
                    SurfaceTask wrapper = new SurfaceTask(this, counters, 1);
                    hnd.post(wrapper);
                }
                return;
        }
    }

    public void notify(ItemHolder event) {
        Handler h = this.handler;
        if (h != null) {
            // Task kind 13 delivers the item event on the handler's thread.
            h.post(new DispatchRunnable(this, event, 13));
        }
    }
}
