package app.action;

import android.util.Pair;

/**
 * A media3 event lambda (MediaSourceEventListener, forwarded) under the app's name: kind 1 reports
 * a completed load, kind 0 a canceled one, to the analytics collector of the forwarder's owner.
 */
public final class ResultMessage implements Runnable {
    public final MediaEventForwarder forwarder;
    public final Pair pair;
    public final M.s_2 loadEventInfo;
    public final M.x_2 mediaLoadData;
    public final int kind;

    public ResultMessage(MediaEventForwarder forwarder, Pair pair, M.s_2 loadEventInfo, M.x_2 mediaLoadData, int kind) {
        this.forwarder = forwarder;
        this.pair = pair;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
        this.kind = kind;
    }

    @Override public void run() {
        G.i_2 collector = (G.i_2) forwarder.listener.reporter;
        if (kind == 1) {
            collector.s((Integer) pair.first, (M.B_2) pair.second, loadEventInfo, mediaLoadData);
        } else {
            collector.z((Integer) pair.first, (M.B_2) pair.second, loadEventInfo, mediaLoadData);
        }
    }
}
