package app.action;

/**
 * Stand-in for media3's ExoPlayerImpl.ComponentListener, under the app's name: the one object the
 * renderers and the audio-becoming-noisy receiver report to. engine and player are the player it
 * belongs to.
 */
public class Looper2 extends PlayerCallback {
    public Engine engine;
    public PlayerEngine owner;

    public Looper2(PlayerCore player) {
        this.player = player;
        this.engine = player;
        this.owner = player;
    }
}
