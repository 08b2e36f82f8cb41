package A;

/**
 * Stand-in for a media3 listener-event lambda (minified A.c_2): kind 2 tells a Player.Listener
 * that the repeat mode changed to "one", kind 4 that the audio attributes changed.
 */
public final class c_2 implements B.p_2 {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    @Override public void a(Object listener) {
        y.J_2 l = (y.J_2) listener;
        switch (kind) {
            case 2: l.i(1); break;
            default: l.v(kind); break;
        }
    }
}
