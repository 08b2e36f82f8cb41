package app.action;

/**
 * Stand-in for media3's ExoPlayerImpl, under one of the app's names for it: reporter is its
 * analytics collector. Engine and PlayerCore extend it; F.E_2 is the working player.
 */
public class PlayerEngine {
    public app.dispatch.MetricsReporter reporter;
    /** The playback parameters (speed, pitch) passed to listeners. */
    public Object state;
    /** The audio session id and its analytics listeners (the component listener reads it as owner.events). */
    public app.core.EventQueue events;
}
