package app.action;

import app.timeline.DownloadManager;
import app.timeline.Timeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the playback-info side of media3's ExoPlayerImpl, under the app's name:
 * the info now shown (currentPeriod), the operations still unacknowledged (pendingCount), a
 * pending seek and its discontinuity reason, the playlist items (periods) and a scratch period
 * (window). DispatchRunnable kind 3 applies internal-player updates to it through applyUpdate.
 */
public final class PlaybackController {
    public PlaybackUpdate currentPeriod = new PlaybackUpdate(new Timeline(new Object[0], new long[0]), null, 0L);
    public final List<PeriodHolder> periods = new ArrayList<>();
    public final DownloadManager window = new DownloadManager();
    public int pendingCount;
    public int pendingPosition;
    public boolean pendingSeek;
    public int currentWindowIndex = -1;
    public long currentPositionUs;
    public int lastReason;
    public int lastDiscontinuityReason = -1;

    /** Takes the new info; a discontinuity moves the position to where it was reported. */
    public void applyUpdate(PlaybackUpdate info, int reason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityPositionUs) {
        currentPeriod = info;
        lastReason = reason;
        if (positionDiscontinuity) {
            lastDiscontinuityReason = discontinuityReason;
            currentPositionUs = discontinuityPositionUs;
        } else {
            currentPositionUs = info.positionUs;
        }
    }
}
