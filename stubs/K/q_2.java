package K;

/**
 * Stand-in for media3's MediaCodecRenderer.DecoderInitializationException (minified K.q_2):
 * f mime type, g secure decoder required, h the codec, i diagnostic info, j the fallback error.
 */
public final class q_2 extends Exception {
    public final String f;
    public final boolean g;
    public final p_2 h;
    public final String i;
    public final q_2 j;

    public q_2(String message, Throwable cause, String mimeType, boolean secureDecoderRequired,
            p_2 codecInfo, String diagnosticInfo, q_2 fallbackException) {
        super(message, cause);
        this.f = mimeType;
        this.g = secureDecoderRequired;
        this.h = codecInfo;
        this.i = diagnosticInfo;
        this.j = fallbackException;
    }
}
