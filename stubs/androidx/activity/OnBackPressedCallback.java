package androidx.activity;

import java.util.ArrayList;

/**
 * Stand-in for androidx.activity's OnBackPressedCallback: a Back handler that an
 * {@link OnBackPressedDispatcher} calls while it is enabled.
 * A new callback starts enabled or not as its constructor is told.
 */
public abstract class OnBackPressedCallback {

    private boolean enabled;
    final ArrayList<Runnable> cancellables = new ArrayList<>();

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    /** Handles one Back press. */
    public abstract void handleOnBackPressed();

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Takes this callback off every dispatcher it was added to. */
    public final void remove() {
        for (Runnable cancellable : new ArrayList<>(cancellables)) {
            cancellable.run();
        }
    }
}
