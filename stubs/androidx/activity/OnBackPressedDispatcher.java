package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Stand-in for androidx.activity's OnBackPressedDispatcher. A Back press goes to the most
 * recently added callback that is enabled; when none is, the fallback runs (for an activity,
 * the platform's own Back handling, which finishes it). A callback added with a lifecycle owner
 * takes part only while the owner is started, and is dropped when the owner is destroyed.
 */
public final class OnBackPressedDispatcher {

    private final Runnable fallbackOnBackPressed;
    private final ArrayDeque<OnBackPressedCallback> callbacks = new ArrayDeque<>();
    private OnBackInvokedDispatcher invokedDispatcher;
    private OnBackInvokedCallback invokedCallback;
    private boolean invokedRegistered;

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
    }

    /** Adds a callback that is active while the owner is at least started. */
    public void addCallback(LifecycleOwner owner, OnBackPressedCallback callback) {
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) return;
        LifecycleEventObserver observer = new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_START) {
                    add(callback);
                } else if (event == Lifecycle.Event.ON_STOP) {
                    drop(callback);
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    drop(callback);
                    lifecycle.removeObserver(this);
                }
            }
        };
        lifecycle.addObserver(observer);
        callback.cancellables.add(() -> {
            drop(callback);
            lifecycle.removeObserver(observer);
        });
    }

    private void add(OnBackPressedCallback callback) {
        if (!callbacks.contains(callback)) callbacks.addLast(callback);
        updateInvokedCallback();
    }

    private void drop(OnBackPressedCallback callback) {
        callbacks.remove(callback);
        updateInvokedCallback();
    }

    /** True when some added callback is enabled. */
    public boolean hasEnabledCallbacks() {
        for (OnBackPressedCallback callback : callbacks) {
            if (callback.isEnabled()) return true;
        }
        return false;
    }

    /** Sends one Back press to the newest enabled callback, or to the fallback. */
    public void onBackPressed() {
        Iterator<OnBackPressedCallback> newestFirst = callbacks.descendingIterator();
        while (newestFirst.hasNext()) {
            OnBackPressedCallback callback = newestFirst.next();
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        if (fallbackOnBackPressed != null) fallbackOnBackPressed.run();
    }

    /**
     * From API 33 the window reports Back through an OnBackInvokedDispatcher: while a callback
     * is added, this dispatcher is registered there so that those presses reach it too.
     */
    public void setOnBackInvokedDispatcher(OnBackInvokedDispatcher dispatcher) {
        invokedDispatcher = dispatcher;
        updateInvokedCallback();
    }

    private void updateInvokedCallback() {
        if (invokedDispatcher == null || Build.VERSION.SDK_INT < 33) return;
        boolean wanted = !callbacks.isEmpty();
        if (wanted && !invokedRegistered) {
            if (invokedCallback == null) invokedCallback = this::onBackPressed;
            invokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, invokedCallback);
            invokedRegistered = true;
        } else if (!wanted && invokedRegistered) {
            invokedDispatcher.unregisterOnBackInvokedCallback(invokedCallback);
            invokedRegistered = false;
        }
    }
}
