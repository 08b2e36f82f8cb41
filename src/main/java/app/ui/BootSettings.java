package app.ui;

import android.content.Context;

/**
 * The boot-target settings (boot app or HDMI input, kept by {@link ChildModeStore} mode 0) as
 * applied on screen-on and unlock: a wake after a sleep that started on the home screen is
 * recorded, so that the home screen starts the boot target again.
 */
public final class BootSettings {
    public final ChildModeStore store;
    public final boolean wake;
    public final int mode;

    public BootSettings(Context context, boolean wake, int mode) {
        this.store = new ChildModeStore(context, mode);
        this.wake = wake;
        this.mode = mode;
    }

    /** A boot app or an HDMI boot input is configured. */
    public static boolean isEnabled(Context context) {
        return !new ChildModeStore(context, 0).savedTargets().isEmpty();
    }

    public void apply(boolean screenOn) {
        if (!screenOn || !wake) return;
        store.recordWake();
    }
}
