package app.ui;

/**
 * Where the Xiaomi TV player opens an input: an activity of com.xiaomi.mitv.tvplayer, the action
 * suffix and the "input" extra (-1 sends none). The (label, input) form is an external source
 * played by ExternalSourceActivity with EXTSRC_PLAY; label names the port when it is known.
 */
public final class RouteTarget {
    public final String label;
    public final String activity;
    public final String action;
    public final int input;

    public RouteTarget(String label, int input) {
        this.label = label;
        this.activity = "ExternalSourceActivity";
        this.action = "EXTSRC_PLAY";
        this.input = input;
    }

    public RouteTarget(String activity, String action) {
        this.label = null;
        this.activity = activity;
        this.action = action;
        this.input = -1;
    }
}
