package app.action;

import app.source.CoverCache;
import app.timeline.Timeline;

/** Stand-in for media3's PlaybackInfo, under the app's name: the timeline, the playing period and the position in it. */
public final class PlaybackUpdate {
    public final Timeline timeline;
    public final CoverCache periodId;
    public final long positionUs;

    public PlaybackUpdate(Timeline timeline, CoverCache periodId, long positionUs) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.positionUs = positionUs;
    }
}
