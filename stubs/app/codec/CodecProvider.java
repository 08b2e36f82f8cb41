package app.codec;

import android.content.Context;

/**
 * Stand-in for media3's DefaultMediaCodecAdapterFactory, under the app's name: makes codec
 * adapters for one context. The stand-in player plays through the platform MediaPlayer, so no
 * codec is made here.
 */
public final class CodecProvider {
    public final Context context;

    public CodecProvider(Context context) {
        this.context = context;
    }
}
