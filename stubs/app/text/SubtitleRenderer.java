package app.text;

import android.os.Looper;

/** Stand-in for media3's TextRenderer, under the app's name (track type 3). */
public final class SubtitleRenderer implements app.action.PlaybackRenderer {
    public final app.action.Looper2 output;
    public final Looper outputLooper;

    public SubtitleRenderer(app.action.Looper2 output, Looper outputLooper) {
        this.output = output;
        this.outputLooper = outputLooper;
    }

    @Override public int getTrackType() {
        return 3;
    }
}
