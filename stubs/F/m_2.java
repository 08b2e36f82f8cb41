package F;

/**
 * Stand-in for media3's ExoPlaybackException (minified F.m_2): h is the type (0 source,
 * 1 renderer, 2 unexpected), k the renderer's format when h is 1.
 */
public final class m_2 extends y.G_2 {
    public final int h;
    public final y.o_2 k;

    public m_2(int type, Throwable cause, int errorCode, y.o_2 rendererFormat) {
        super(cause == null ? "Playback error" : cause.toString(), cause, errorCode);
        this.h = type;
        this.k = rendererFormat;
    }
}
