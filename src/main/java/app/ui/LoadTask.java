package app.ui;

import app.action.DeferredTask;

import java.io.IOException;
import java.util.ArrayList;

/** Applies an item list update off the calling thread and posts the result to the owner's handler. */
public final class LoadTask implements Runnable {
    public final QuickControlsPage owner;
    public final long timestamp;
    public final ArrayList list;
    public final String tag;

    public LoadTask(QuickControlsPage owner, long timestamp, ArrayList list, String tag) {
        this.owner = owner;
        this.timestamp = timestamp;
        this.list = list;
        this.tag = tag;
    }

    @Override
    public void run() {
        QuickControlsPage owner = this.owner;
        long timestamp = this.timestamp;
        ArrayList list = this.list;
        TimedList result = null;
        boolean conflict = false;
        // ConflictException is reported as a conflict. IOException leaves result null and conflict
        // false.
        try {
            ShortcutStore store = owner.store;
            ShortcutStore.validateLayout(list);
            result = store.update(timestamp, list);
        } catch (ConflictException e) {
            conflict = true;
        } catch (IOException ignored) {
        }
        // A result is posted to the main handler in every case, including failures.
        owner.mainHandler.post(new DeferredTask(owner, result, conflict, tag));
    }
}
