package app.subtitle;

import java.util.List;

/** Stand-in for media3's CuesWithTiming, under the app's name: cues with their start and duration in us. */
public final class DecodeResult {
    public final long startTimeUs;
    public final long durationUs;
    public final List cues;

    public DecodeResult(long startTimeUs, long durationUs, List cues) {
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        this.cues = cues;
    }
}
