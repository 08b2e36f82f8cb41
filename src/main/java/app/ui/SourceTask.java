/*
 * Handles a source-sheet action on one entry: mode 0 makes the entry the candidate and opens the
 * test screen, mode 1 selects its group, and other modes open search tagged with the entry's id.
 */
package app.ui;

import java.util.ArrayList;

public final class SourceTask implements Runnable {
    public final int mode;
    public final SourceSheet owner;
    public final SourceEntry item;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.candidate = item.id;
                owner.navigate("test", "source-test-start");
                return;
            case 1:
                owner.group = item.group;
                ArrayList<SourceEntry> entries = owner.getGroupEntries();
                // A group with exactly one entry skips the method list and goes straight to
                // testing that entry.
                if (entries.size() == 1) {
                    owner.candidate = entries.get(0).id;
                    owner.navigate("test", "source-test-start");
                } else owner.navigate("methods", "source-method-back");
                return;
            default:
                owner.navigate("search", "source-candidate-" + item.id);
        }
    }

    public SourceTask(SourceSheet sourceSheet, SourceEntry sourceEntry, int mode) {
        this.mode = mode;
        owner = sourceSheet;
        item = sourceEntry;
    }
}
