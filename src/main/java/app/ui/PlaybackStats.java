/*
 * Mutable record of video size, a completion flag and playback timing values.
 */
package app.ui;

public final class PlaybackStats {
    public int width, height;
    public boolean complete;
    public long startTime, endTime, bufferedTime;
}
