package app.ui;

/**
 * One choice in the boot-target sheet: home (empty key), an app (its package name) or an input
 * ("hdmi:" plus the saved route). Only available targets can be selected; turning on an input
 * always asks for confirmation first.
 */
public final class BootTarget {
    public final String key;
    public final String title;
    public final boolean hdmi;
    public final boolean available;
    public final boolean selectable;
    public final boolean needsConfirm;

    public BootTarget(String key, String title, boolean hdmi, boolean available) {
        this.key = key;
        this.title = title;
        this.hdmi = hdmi;
        this.available = available;
        this.selectable = available;
        this.needsConfirm = hdmi;
    }
}
