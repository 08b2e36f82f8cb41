package app.action;

/**
 * Stand-in for media3's ExoPlayerImpl, under the name the renamed video listener code uses.
 * analytics and metrics are the same collector as reporter, listeners the same set as events;
 * the app's code reads them under all these names. F.E_2 (the minified name) extends it and
 * does the work.
 */
public class PlayerCore extends Engine {
    /** The video decoder counters, set while a video decoder is enabled. */
    public DecoderCounters decoderCounters;
    public app.dispatch.MetricsReporter analytics;
    public app.dispatch.MetricsReporter metrics;
    public B.q_2 listeners;
    /** The current video output (surface). */
    public Object output;
    /** The application context the player was built with (audio session ids). */
    public android.content.Context context;
}
