/*
 * Keeps playback-position bookkeeping for one AudioTrack: a TimestampReader over the track, its
 * sample rate, a clock, and a state code. setState() sets waitDurationUs for each state: 10 ms for
 * states 0 and 1, 10 s for 2 and 3, and 500 ms for 4. State 0 also resets every position field,
 * and any other code throws IllegalStateException.
 */
package app.dialog;

import android.media.AudioTrack;

import app.time.Clock;

public final class AudioPositionTracker {
    public long basePosition;
    public long lastPlaybackPosition;
    public long lastSystemTime;
    public long lastTimestampUs;
    public long waitDurationUs;
    public int state;
    public final TimestampReader timestampHelper;
    public final Clock clock;
    public final int sampleRate;

    public AudioPositionTracker(AudioTrack audioTrack, Clock clock) {
        this.timestampHelper = new TimestampReader(audioTrack);
        this.sampleRate = audioTrack.getSampleRate();
        this.clock = clock;
        // Starting in state 0 gives every position field its reset value.
        setState(0);
    }

    public final void setState(int newState) {
        this.state = newState;
        switch (newState) {
            case 0:
                this.basePosition = 0;
                this.lastPlaybackPosition = -1;
                // This value and the -1 above mark the position and system time as not read yet.
                this.lastSystemTime = -9223372036854775807L;
                // Taken from System.nanoTime() and converted to microseconds, not from the
                // injected clock.
                this.lastTimestampUs = System.nanoTime() / 1000;
                this.waitDurationUs = 10000;
                break;
            case 1:
                this.waitDurationUs = 10000; // 10 ms
                break;
            case 2:
            case 3:
                this.waitDurationUs = 10000000; // 10 s
                break;
            case 4:
                this.waitDurationUs = 500000; // 500 ms
                break;
            default:
                throw new IllegalStateException();
        }
    }
}
