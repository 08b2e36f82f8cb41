package androidx.activity;

import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Lifecycle observer that, when its activity is created, hands the activity window's
 * OnBackInvokedDispatcher (API 33 and up) to an {@link OnBackPressedDispatcher}. The name is
 * the one its callers use; the library gives this observer no name of its own.
 */
public final class f_2 implements LifecycleEventObserver {

    private final OnBackPressedDispatcher dispatcher;
    private final ComponentActivity activity;

    public f_2(OnBackPressedDispatcher dispatcher, ComponentActivity activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
            dispatcher.setOnBackInvokedDispatcher(activity.getOnBackInvokedDispatcher());
        }
    }
}
