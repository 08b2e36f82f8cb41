package R;

/** Stand-in for media3's VideoFrameReleaseControl.FrameReleaseInfo: when and whether a frame is shown. */
public final class FrameContainer {
    public long releaseTimeNs = -9223372036854775807L;
}
