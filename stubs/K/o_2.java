package K;

/**
 * Stand-in for media3's MediaCodecDecoderException (minified K.o_2): f the codec, g diagnostic
 * info, h the platform error code.
 */
public class o_2 extends Exception {
    public final p_2 f;
    public final String g;
    public final int h;

    public o_2(Throwable cause, p_2 codecInfo) {
        super("Decoder failed: " + (codecInfo == null ? null : codecInfo.a), cause);
        this.f = codecInfo;
        this.g = cause instanceof android.media.MediaCodec.CodecException
                ? ((android.media.MediaCodec.CodecException) cause).getDiagnosticInfo() : null;
        this.h = 0;
    }
}
