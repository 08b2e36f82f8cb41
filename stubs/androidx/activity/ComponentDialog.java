package androidx.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * Stand-in for androidx.activity's ComponentDialog: a Dialog that is a LifecycleOwner (created
 * in onCreate, started while shown, destroyed when dismissed) and sends Back presses through its
 * own {@link OnBackPressedDispatcher}; with no enabled callback the dialog's own Back (cancel)
 * runs.
 */
public class ComponentDialog extends Dialog implements LifecycleOwner {

    private LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(() -> ComponentDialog.super.onBackPressed());

    public ComponentDialog(Context context) {
        super(context);
    }

    public ComponentDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // A dismissed dialog may be shown again: it starts over with a fresh lifecycle.
        lifecycle = new LifecycleRegistry(this);
        super.onStop();
    }
}
