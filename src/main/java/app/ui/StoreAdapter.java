/*
 * Relays setting changes to the owner's desktop preview. logEvent stores the value under its key
 * in the preview's overrides and refreshes its views. logError removes the override for that key.
 * Variant 0 and every other variant take the same path, and both calls do nothing while
 * desktopPreview is null.
 */
package app.ui;

/** Forwards setting overrides from the owner to its desktop preview, if one is shown. */
public final class StoreAdapter implements EventSink {
    public final int variant;
    public final DesktopSettings owner;

    public StoreAdapter(DesktopSettings owner, int variant) {
        this.variant = variant;
        this.owner = owner;
    }

    @Override
    public void logEvent(Object value, String key) {
        switch (variant) {
            case 0 -> { var p = owner.desktopPreview; if (p != null) { p.overrides.put(key, value); p.updateViews(); } }
            default -> { var p = owner.desktopPreview; if (p != null) { p.overrides.put(key, value); p.updateViews(); } }
        }
    }

    @Override
    public void logError(String key) {
        switch (variant) {
            case 0 -> { var p = owner.desktopPreview; if (p != null) p.removeOverride(key); }
            default -> { var p = owner.desktopPreview; if (p != null) p.removeOverride(key); }
        }
    }
}
