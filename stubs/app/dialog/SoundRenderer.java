package app.dialog;

import android.content.Context;
import android.os.Handler;

/** Stand-in for media3's MediaCodecAudioRenderer, under the app's name (track type 1). */
public final class SoundRenderer implements app.action.PlaybackRenderer {
    public final Context context;
    public final app.codec.CodecProvider codecProvider;
    public final boolean enableDecoderFallback;
    public final Handler eventHandler;
    public final app.action.Looper2 eventListener;
    public final AudioOutput output;

    public SoundRenderer(Context context, app.codec.CodecProvider codecProvider, boolean enableDecoderFallback,
            Handler eventHandler, app.action.Looper2 eventListener, AudioOutput output) {
        this.context = context;
        this.codecProvider = codecProvider;
        this.enableDecoderFallback = enableDecoderFallback;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.output = output;
    }

    @Override public int getTrackType() {
        return 1;
    }
}
