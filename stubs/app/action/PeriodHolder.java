package app.action;

import app.timeline.Timeline;

/** Stand-in for media3's MediaSourceHolderSnapshot, under the app's name: a playlist item's uid and current timeline. */
public final class PeriodHolder {
    public final Object uid;
    public Timeline timeline;

    public PeriodHolder(Object uid, Timeline timeline) {
        this.uid = uid;
        this.timeline = timeline;
    }
}
