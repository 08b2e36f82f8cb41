package app.dialog;

import android.media.AudioTrack;

/**
 * Stand-in for media3's AudioTimestampPoller.AudioTimestampWrapper, under the app's name: the
 * track whose timestamps it reads.
 */
public final class TimestampReader {
    public final AudioTrack audioTrack;

    public TimestampReader(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }
}
