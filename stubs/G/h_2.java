package G;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

/**
 * Stand-in for media3's MediaCodecAdapter.Configuration (minified G.h_2): a codec info,
 * b the MediaFormat to configure, c the input format, d the output surface, e the crypto.
 */
public final class h_2 {
    public final K.p_2 a;
    public final MediaFormat b;
    public final y.o_2 c;
    public final Surface d;
    public final MediaCrypto e;

    public h_2(K.p_2 codecInfo, MediaFormat mediaFormat, y.o_2 format, Surface surface, MediaCrypto crypto) {
        this.a = codecInfo;
        this.b = mediaFormat;
        this.c = format;
        this.d = surface;
        this.e = crypto;
    }
}
