package O;

import android.media.AudioFormat;
import android.media.Spatializer;

/**
 * Stand-in for media3's DefaultTrackSelector.SpatializerWrapperV32 (minified O.n): b whether the
 * device has a spatializer at level other than none; b() enabled, c() available, a() whether it
 * can spatialize a format.
 */
public final class n {
    public final Spatializer spatializer;
    public final boolean b;

    public n(Spatializer spatializer) {
        this.spatializer = spatializer;
        this.b = spatializer != null && spatializer.getImmersiveAudioLevel() != 0;
    }

    public boolean b() {
        return spatializer != null && spatializer.isEnabled();
    }

    public boolean c() {
        return spatializer != null && spatializer.isAvailable();
    }

    public boolean a(y.d_2 attributes, y.o_2 format) {
        if (spatializer == null || format.F <= 0) return false;
        int mask = format.F == 8 ? AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
                : format.F == 6 ? AudioFormat.CHANNEL_OUT_5POINT1 : AudioFormat.CHANNEL_OUT_STEREO;
        AudioFormat audioFormat = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(mask).build();
        android.media.AudioAttributes platform = new android.media.AudioAttributes.Builder()
                .setUsage(attributes.usage).setContentType(attributes.contentType).build();
        return spatializer.canBeSpatialized(platform, audioFormat);
    }
}
