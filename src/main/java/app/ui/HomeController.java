package app.ui;

/**
 * The home screen's presence lock while a boot target is pending: locked, the boot cover is
 * active and nothing treats the user as present; unlocking ends the cover.
 */
public final class HomeController {
    public boolean locked;

    public void setLocked(boolean locked) {
        this.locked = locked;
        BootCoverState.active = locked;
        DiagnosticLog2.logInfo("home.controller", "locked=" + locked);
    }
}
