package app.io;

import android.content.Context;

/**
 * Stand-in for several small media3 values that the app's renamed code merges under one name
 * DisplayInfo: kind 10 is the audio-track buffer-size provider made for a context; a display
 * mode has size (a Point) and mode (a Display.Mode, null before API 23); other kinds carry the
 * flags and value given (a media load's data type and payload).
 */
public final class DisplayInfo {
    public final int kind;
    public final Context context;
    public final Object flags;
    public final Object holder;
    public Object size;
    public Object mode;

    public DisplayInfo(Context context, int kind) {
        this.kind = kind;
        this.context = context;
        this.flags = null;
        this.holder = null;
    }

    public DisplayInfo(int kind, Object value) {
        this.kind = kind;
        this.context = null;
        this.flags = null;
        this.holder = value;
    }

    public DisplayInfo(Object flags, Object value) {
        this.kind = 0;
        this.context = null;
        this.flags = flags;
        this.holder = value;
    }

    public static DisplayInfo ofMode(android.graphics.Point size, Object mode) {
        DisplayInfo info = new DisplayInfo(0, (Object) null);
        info.size = size;
        info.mode = mode;
        return info;
    }
}
