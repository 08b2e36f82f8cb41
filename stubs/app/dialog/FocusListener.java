package app.dialog;

/**
 * Stand-in for media3's AudioTrackBufferSizeProvider default, under the app's name
 * (PlayerState.mSpareEncoder): 250 ms of PCM, at least 4 times the minimum buffer.
 */
public final class FocusListener {
    public static final FocusListener defaultListener = new FocusListener(250_000, 4);
    public final int minPcmBufferDurationUs;
    public final int pcmBufferMultiplicationFactor;

    public FocusListener(int minPcmBufferDurationUs, int pcmBufferMultiplicationFactor) {
        this.minPcmBufferDurationUs = minPcmBufferDurationUs;
        this.pcmBufferMultiplicationFactor = pcmBufferMultiplicationFactor;
    }
}
