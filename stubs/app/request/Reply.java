package app.request;

/** Stand-in for media3's CuesWithTiming, under the app's name: cues, their start and duration in us. */
public final class Reply {
    public final com.google.common.collect.ImmutableList items;
    public final long startTime;
    public final long duration;

    public Reply(com.google.common.collect.ImmutableList items, long startTime, long duration) {
        this.items = items;
        this.startTime = startTime;
        this.duration = duration;
    }
}
