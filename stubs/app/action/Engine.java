package app.action;

/**
 * Stand-in for media3's ExoPlayerImpl, under another of the app's names: enabled is the
 * skip-silence flag, events the player's listener set.
 */
public class Engine extends PlayerEngine {
    public boolean enabled;
    public B.q_2 events;
}
