package app.render;

import android.content.Context;

/** Stand-in for media3's MediaCodecVideoRenderer.Builder, under the app's name (R.h_2 minified). */
public final class VideoRendererConfig extends R.h_2 {
    public VideoRendererConfig(Context context) {
        super(context);
    }
}
