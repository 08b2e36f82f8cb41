package app.config;

/**
 * Stand-in for a media3 default listener instance, under the app's name; kind tells which. Kind 29
 * is the first-frame listener of the video wallpaper's GPU texture view: the video surface learns
 * of its frames through its own delegate, so this listener ignores hide and show.
 */
public final class ConfigHolder implements app.ui.Listener {
    public final int kind;

    public ConfigHolder(int kind) {
        this.kind = kind;
    }

    @Override
    public void hide() {
    }

    @Override
    public void show() {
    }
}
