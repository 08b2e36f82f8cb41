package app.metadata;

import android.os.Looper;

/** Stand-in for media3's MetadataRenderer, under the app's name (track type 5). */
public final class MetadataHandler implements app.action.PlaybackRenderer {
    public final app.action.Looper2 output;
    public final Looper outputLooper;

    public MetadataHandler(app.action.Looper2 output, Looper outputLooper) {
        this.output = output;
        this.outputLooper = outputLooper;
    }

    @Override public int getTrackType() {
        return 5;
    }
}
