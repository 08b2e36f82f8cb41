/*
 * Mutable holder for one listing of TV inputs: the entries, the pending inputs, a list of
 * IntentRequest, probe flags, a load state that starts EMPTY, paging counters and, per input id,
 * the reason it was filtered out. It has no logic of its own.
 */
package app.ui;

import android.media.tv.TvInputInfo;

import java.util.ArrayList;
import java.util.HashMap;

public final class SnapshotState {
    public final ArrayList<TvInputInfo> entries = new ArrayList<>();
    public final ChoiceTracker pool = new ChoiceTracker(2);
    public ProbeFlags settings = new ProbeFlags();
    public final ArrayList<IntentRequest> fragments = new ArrayList<>();
    public LoadState state = LoadState.EMPTY;
    public int viewCount;
    public int totalCount;
    public int pageIndex;
    public int pageOffset;
    public int lastIndex;
    public final ArrayList<TvInputInfo> pending = new ArrayList<>();
    /**
     * Why each filtered input was left out, by input id.
     */
    public final HashMap<String, String> byKey = new HashMap<>();
}
