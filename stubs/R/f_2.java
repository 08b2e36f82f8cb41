package R;

/** Stand-in for media3's MediaCodecVideoDecoderException (minified R.f_2): i whether the surface was valid. */
public final class f_2 extends K.o_2 {
    public final boolean i;

    public f_2(Throwable cause, K.p_2 codecInfo, android.view.Surface surface) {
        super(cause, codecInfo);
        this.i = surface == null || surface.isValid();
    }
}
