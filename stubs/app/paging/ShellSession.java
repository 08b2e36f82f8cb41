package app.paging;

/** One sample of a SlidingPercentileTracker: its order of arrival, weight and value. */
public final class ShellSession {
    public int index;
    public int weight;
    public float value;
}
