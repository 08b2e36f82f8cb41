package app.ui;

import android.content.Context;

/**
 * State of the boot cover: while this app's boot screen covers the vendor boot pages, the user
 * counts as not present (nothing may act on what shows beneath it). It also remembers whether the
 * last foreground window was this home or the guarded original home.
 */
public final class BootCoverState {
    public static volatile boolean active;
    public static volatile boolean homeInForeground;

    private BootCoverState() {}

    /** Guard service connected: a cover cannot outlive an unlocked, interactive screen. */
    public static void initialize(Context context) {
        homeInForeground = new HomeGuardController(context, false, 1).prefs.getBoolean("homeInFront", false);
        if (HomeGuardController.isUserUnlocked(context) && HomeGuardController.isScreenInteractive(context)
                && !home.quiet.tv.BootHomeActivity.isCovering()) {
            active = false;
        }
    }

    /** The user unlocked: the boot cover ends and the foreground is unknown again. */
    public static void onUserUnlocked(Context context) {
        active = false;
        homeInForeground = false;
    }
}
