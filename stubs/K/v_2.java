package K;

/** Stand-in for media3's MediaCodecUtil.DecoderQueryException (minified K.v_2). */
public final class v_2 extends Exception {
    public v_2(Throwable cause) {
        super("Failed to query underlying media codecs", cause);
    }
}
