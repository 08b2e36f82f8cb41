package app.paging;

import android.content.Context;

/**
 * Stand-in for media3's DefaultBandwidthMeter, under the app's name: the bitrate
 * estimate kept for the current network type and country, the running sample window (start,
 * bytes, totals) and the sliding percentile of past samples. TaskRunner kind 0 resets it when the
 * network type changes; report() keeps the last sample it was given, as the meter hands it to its
 * listeners.
 */
public final class BitrateEstimator {
    /** The library's starting estimate when it knows nothing of the network, in bits per second. */
    public static final long DEFAULT_INITIAL_BITRATE = 1_000_000L;

    public final Context context;
    public final boolean resetOnNetworkChange;
    public final Object clock;
    public final SlidingPercentileTracker tracker = new SlidingPercentileTracker();
    public int networkType;
    public String countryCode;
    public long bitrateEstimate = DEFAULT_INITIAL_BITRATE;
    public int streamCount;
    public long sampleStartMs;
    public long sampleBytes;
    public long totalBytes;
    public long totalElapsedMs;
    public int lastElapsedMs;
    public long lastBytes;
    public long lastReportedBitrate = Long.MIN_VALUE;

    public BitrateEstimator(Context context, boolean resetOnNetworkChange, Object clock) {
        this.context = context;
        this.resetOnNetworkChange = resetOnNetworkChange;
        this.clock = clock;
    }

    /** The starting estimate for a network type; without per-country tables it is the default. */
    public long initialBitrate(int networkType) {
        return DEFAULT_INITIAL_BITRATE;
    }

    /** Keeps a bandwidth sample; a repeat of the last estimate with no elapsed time or bytes is dropped. */
    public void report(int elapsedMs, long bytes, long bitrate) {
        if (elapsedMs == 0 && bytes == 0 && bitrate == lastReportedBitrate) return;
        lastElapsedMs = elapsedMs;
        lastBytes = bytes;
        lastReportedBitrate = bitrate;
    }
}
