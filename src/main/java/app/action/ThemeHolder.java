package app.action;

/**
 * Carries the video wallpaper to the callbacks of one playback request (frame ready, surface
 * reset, video size, failure), which check through it that their request is still the current
 * one before touching the wallpaper.
 */
public final class ThemeHolder {
    public final Object value;

    public ThemeHolder(Object value) {
        this.value = value;
    }
}
