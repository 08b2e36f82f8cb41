package B;

/**
 * Stand-in for a media3 Runnable lambda (minified B.v_2). Kind 2 is the audio-becoming-noisy
 * receiver's step: it tells the player's component listener to pause (play-when-ready false,
 * reason 3, becoming noisy).
 */
public final class v_2 implements Runnable {
    public final int kind;
    public final Object owner;

    public v_2(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public void run() {
        if (kind == 2) {
            app.action.AudioNoisyReceiver receiver = (app.action.AudioNoisyReceiver) owner;
            app.action.PlayerCore player = receiver.mediaSource.player;
            if (player instanceof F.E_2) ((F.E_2) player).x(3, false);
        }
    }
}
