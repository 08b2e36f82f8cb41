package app.ui;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mutable holder for one snapshot screen; it starts in LoadState.EMPTY with no entries.
 */
public final class SnapshotState {
    public final ArrayList<ThemeInfo> entries = new ArrayList<>();
    public final ChoiceTracker pool = new ChoiceTracker(2);
    public ProbeFlags settings = new ProbeFlags();
    public final ArrayList<String> fragments = new ArrayList<>();
    public LoadState state = LoadState.EMPTY;
    public int viewCount;
    public int totalCount;
    public int pageIndex;
    public int pageOffset;
    public int lastIndex;
    public final ArrayList<AsyncPreviewTask> pending = new ArrayList<>();
    /**
     * Pending preview tasks grouped by key.
     */
    public final HashMap<String, ArrayList<AsyncPreviewTask>> byKey = new HashMap<>();
}
