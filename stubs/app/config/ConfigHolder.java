package app.config;

/**
 * Stand-in for a media3 default listener instance, under the app's name; kind tells which. Kind 29
 * is the first-frame listener of the video wallpaper's GPU texture view: the video surface learns
 * of its frames through its own delegate, so this listener ignores hide and show.
 */
public final class ConfigHolder implements app.ui.Listener, app.ui.EventSink {
    public final int kind;

    public ConfigHolder(int kind) {
        this.kind = kind;
    }

    /**
     * The lock holder HeaderFlag builds for the application context (kind 7 wake lock,
     * 6 Wi-Fi lock); the stand-in player takes no locks, so it only keeps the kind.
     */
    public ConfigHolder(android.content.Context context, int kind) {
        this(kind);
    }

    @Override
    public void hide() {
    }

    @Override
    public void show() {
    }

    // Kind 24 listens to the key-sound style row of the desktop settings page. A focused style is
    // not previewed (the sound plays once it is saved), so both events leave the page as it is.
    @Override
    public void logEvent(Object result, String message) {
    }

    @Override
    public void logError(String code) {
    }
}
