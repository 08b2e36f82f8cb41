package androidx.recyclerview.widget;

import app.layout.PositionUpdateListener;

/**
 * Stand-in for androidx.recyclerview's DiffUtil. {@link #calculateDiff} lines the old and new
 * lists up along their longest common run of "same" items; old items off that run are removed,
 * new ones inserted, and matched items whose contents differ are changed. The result replays
 * those steps, last position first, to a {@link PositionUpdateListener}.
 */
public final class DiffUtil {

    private DiffUtil() {
    }

    /** Compares an old and a new list by position. */
    public abstract static class Callback {
        public abstract int getOldListSize();

        public abstract int getNewListSize();

        public abstract boolean areItemsTheSame(int oldItemPosition, int newItemPosition);

        public abstract boolean areContentsTheSame(int oldItemPosition, int newItemPosition);
    }

    public static DiffResult calculateDiff(Callback callback) {
        int oldSize = callback.getOldListSize();
        int newSize = callback.getNewListSize();
        // common[i][j]: length of the longest common run of old[i..] and new[j..].
        int[][] common = new int[oldSize + 1][newSize + 1];
        for (int i = oldSize - 1; i >= 0; i--) {
            for (int j = newSize - 1; j >= 0; j--) {
                common[i][j] = callback.areItemsTheSame(i, j)
                        ? common[i + 1][j + 1] + 1
                        : Math.max(common[i + 1][j], common[i][j + 1]);
            }
        }
        // Walk the table front to back, noting each step; steps are replayed in reverse.
        int[] kinds = new int[oldSize + newSize];
        int[] oldPositions = new int[oldSize + newSize];
        int steps = 0;
        int i = 0;
        int j = 0;
        while (i < oldSize || j < newSize) {
            if (i < oldSize && j < newSize && callback.areItemsTheSame(i, j)
                    && common[i][j] == common[i + 1][j + 1] + 1) {
                kinds[steps] = callback.areContentsTheSame(i, j) ? DiffResult.KEEP : DiffResult.CHANGE;
                oldPositions[steps++] = i;
                i++;
                j++;
            } else if (j < newSize && (i >= oldSize || common[i][j + 1] >= common[i + 1][j])) {
                kinds[steps] = DiffResult.INSERT;
                oldPositions[steps++] = i;
                j++;
            } else {
                kinds[steps] = DiffResult.REMOVE;
                oldPositions[steps++] = i;
                i++;
            }
        }
        return new DiffResult(kinds, oldPositions, steps);
    }

    /** The steps that turn the old list into the new one. */
    public static final class DiffResult {
        static final int KEEP = 0;
        static final int CHANGE = 1;
        static final int INSERT = 2;
        static final int REMOVE = 3;

        private final int[] kinds;
        private final int[] oldPositions;
        private final int steps;

        DiffResult(int[] kinds, int[] oldPositions, int steps) {
            this.kinds = kinds;
            this.oldPositions = oldPositions;
            this.steps = steps;
        }

        /**
         * Sends the steps from the end of the lists back to the start, so that each position
         * given still counts the old items in front of it.
         */
        public void dispatchUpdatesTo(PositionUpdateListener listener) {
            for (int step = steps - 1; step >= 0; step--) {
                int position = oldPositions[step];
                switch (kinds[step]) {
                    case CHANGE:
                        listener.onChanged(position, 1);
                        break;
                    case INSERT:
                        listener.onInserted(position, 1);
                        break;
                    case REMOVE:
                        listener.onRemoved(position, 1);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
