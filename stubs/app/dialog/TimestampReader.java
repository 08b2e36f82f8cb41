package app.dialog;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

/**
 * Stand-in for media3's AudioTimestampPoller.AudioTimestampWrapper, under the app's name: reads
 * the track's timestamp and keeps the frame position going across 32-bit wrap-arounds.
 */
public final class TimestampReader {
    public final AudioTrack audioTrack;
    public final AudioTimestamp audioTimestamp = new AudioTimestamp();
    public long rawTimestampFramePositionWrapCount;
    public long lastTimestampRawPositionFrames;
    public long lastTimestampPositionFrames;

    public TimestampReader(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    public boolean maybeUpdateTimestamp() {
        boolean updated = audioTrack.getTimestamp(audioTimestamp);
        if (updated) {
            long rawPositionFrames = audioTimestamp.framePosition;
            if (lastTimestampRawPositionFrames > rawPositionFrames) rawTimestampFramePositionWrapCount++;
            lastTimestampRawPositionFrames = rawPositionFrames;
            lastTimestampPositionFrames = rawPositionFrames + (rawTimestampFramePositionWrapCount << 32);
        }
        return updated;
    }

    public long getTimestampSystemTimeUs() {
        return audioTimestamp.nanoTime / 1000;
    }

    public long getTimestampPositionFrames() {
        return lastTimestampPositionFrames;
    }
}
