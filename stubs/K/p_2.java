package K;

import android.media.MediaCodecInfo;

/**
 * Stand-in for media3's MediaCodecInfo (minified K.p_2): a codec name, b mime type, d the
 * platform capabilities, h set for a software-only codec.
 */
public final class p_2 {
    public final String a;
    public final String b;
    public final MediaCodecInfo.CodecCapabilities d;
    public final boolean h;

    public p_2(String name, String mimeType, MediaCodecInfo.CodecCapabilities capabilities, boolean softwareOnly) {
        this.a = name;
        this.b = mimeType;
        this.d = capabilities;
        this.h = softwareOnly;
    }

    /** isFormatSupported: the mime type matches and the size fits the codec's video range. */
    public final boolean e(y.o_2 format) {
        if (format.n != null && !format.n.equals(b)) return false;
        if (d == null || d.getVideoCapabilities() == null || format.u <= 0 || format.v <= 0) return true;
        return d.getVideoCapabilities().isSizeSupported(format.u, format.v);
    }
}
