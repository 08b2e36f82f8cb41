/*
 * Collects events for a set of listener subscriptions and runs them in order on one handler
 * thread. queueEvent snapshots the current subscriptions into a task and appends it to queue.
 * flushEvents moves queued tasks into pendingRunnables and runs them, and first puts message 1 at
 * the front of the handler queue if none is waiting. addListener takes lock and may come from any
 * thread, while queueEvent, flushEvents and release are checked against the handler's looper
 * thread when threadCheck is set. After release, new listeners are ignored and existing ones are
 * cancelled.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerQueue {
    /**
     * Written under lock by release and read under lock by addListener, so a listener added during
     * release is either cleared by it or never added.
     */
    public boolean released;
    public final ButtonClickListener clock;
    public final CopyOnWriteArraySet listeners;
    public final EventDispatcher invoker;
    public final Object lock;
    /**
     * Tasks taken from queue by the flush now draining; kept non-empty while a drain runs, which
     * is how nested flushes detect it.
     */
    public final ArrayDeque pendingRunnables;
    public final ArrayDeque queue;
    public final HandlerWrapper handler;
    public final boolean threadCheck;


    public ListenerQueue(Looper looper, ButtonClickListener clock, EventDispatcher invoker) {
        this(new CopyOnWriteArraySet(), looper, clock, invoker, true);
    }

    public final void addListener(Object listener) {
        // Throws NullPointerException for a null listener before the lock is taken.
        listener.getClass();
        synchronized (lock) {
            boolean released = this.released;
            if (!released) {
                listeners.add(new Subscription(listener));
                return;
            }
            return;
        }
    }

    public final void flushEvents() {
        verifyThread();
        ArrayDeque queue = this.queue;
        if (queue.isEmpty()) {
            return;
        }
        HandlerWrapper handlerWrapper = this.handler;
        // At most one message 1 is kept waiting, so repeated flushes do not stack copies ahead of
        // other messages.
        if (!handlerWrapper.handler.hasMessages(1)) {
            handlerWrapper.getClass();
            ChoiceAction createMessageAction = HandlerWrapper.newMessageAction();
            Handler handler2 = handlerWrapper.handler;
            Message mMessage = handler2.obtainMessage(1);
            createMessageAction.message = mMessage;
            mMessage.getClass();
            handler2.sendMessageAtFrontOfQueue(mMessage);
            createMessageAction.recycle();
        }
        ArrayDeque pendingRunnables = this.pendingRunnables;
        boolean isEmpty = pendingRunnables.isEmpty();
        pendingRunnables.addAll(queue);
        queue.clear();
        // Only the outermost flush drains; nested flushes just append.
        if (!isEmpty) {
            return;
        }
        // Each task is removed only after it has run, so a flush started from inside a task sees a
        // non-empty deque and only appends.
        while (!pendingRunnables.isEmpty()) {
            ((Runnable) pendingRunnables.peekFirst()).run();
            pendingRunnables.removeFirst();
        }
    }

    public final void queueEvent(int i, ResultCallback taskCallback) {
        verifyThread();
        CopyOnWriteArraySet set = listeners;
        // Copying the set fixes which listeners this event reaches, so listeners added or removed
        // later do not change it.
        CopyOnWriteArraySet other = new CopyOnWriteArraySet(set);
        TaskRunnable runnable = new TaskRunnable(other, i, taskCallback, 0);
        queue.add(runnable);
    }

    public final void release() {
        verifyThread();
        synchronized (lock) {
            released = true;
        }
        CopyOnWriteArraySet s = listeners;
        for (Subscription subscription : (CopyOnWriteArraySet<Subscription>) s) {
            EventDispatcher dispatcher = invoker;
            subscription.cancelled = true;
            // A subscription marked delivered gets one last dispatch of its sink's snapshot before
            // the set is cleared.
            if (subscription.delivered) {
                subscription.delivered = false;
                dispatcher.dispatch(subscription.key, subscription.sink.snapshot());
            }
        }
        s.clear();
    }

    public final void queueAndFlush(int i, ResultCallback taskCallback) {
        queueEvent(i, taskCallback);
        flushEvents();
    }

    public final void verifyThread() {
        if (!threadCheck) {
            return;
        }
        Logger.checkState(Thread.currentThread() == handler.handler.getLooper().getThread());
    }

    public ListenerQueue(CopyOnWriteArraySet listeners, Looper looper, ButtonClickListener clock, EventDispatcher invoker, boolean z) {
        this.clock = clock;
        this.listeners = listeners;
        this.invoker = invoker;
        this.lock = new Object();
        this.pendingRunnables = new ArrayDeque();
        this.queue = new ArrayDeque();
        this.handler = clock.createHandler(looper, new MessageDispatcher(this));
        this.threadCheck = z;
    }
}
