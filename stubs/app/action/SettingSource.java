package app.action;

/**
 * Stand-in for media3's PlaybackInfo, under the app's name as SettingApplier reads it: enabled
 * (loading), text and flag (state and play-when-ready), option, count (suppression reason), level
 * (error), mode (parameters), selection (tracks).
 */
public class SettingSource {
    public boolean enabled;
    public Object text;
    public boolean flag;
    public Object option;
    public int count;
    public Object level;
    public Object mode;
    public Selection selection = new Selection();
    public int state;

    /** isPlaying: ready, playing when ready and not suppressed. */
    public boolean currentValue() {
        return state == 3 && flag && count == 0;
    }

    /** The current track selection. */
    public static final class Selection {
        public Object current;
    }
}
