package app.action;

/**
 * Stand-in for media3's DecoderCounters: counts of a decoder's buffers. Writers and readers
 * synchronize on the instance.
 */
public final class DecoderCounters extends CounterState {
    public int rendered;
    public int skipped;
    public int dropped;
}
