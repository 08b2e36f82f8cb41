/*
 * Holds one untyped container whose type is set by the constructor: a SparseBooleanArray for kind
 * 3, an ArrayList for any other kind, and nothing for the no-argument constructor. Each method
 * casts items to the type it needs, so a call on the wrong kind throws ClassCastException.
 * markSelected and snapshot need the sparse array, readyItems and pickSingle need a list of
 * LaunchRecord, and latch needs a CountDownLatch. snapshot and latch set frozen, and markSelected
 * and snapshot pass !frozen to Logger.checkState.
 */
package app.ui;

import android.util.SparseBooleanArray;

import app.core.Logger;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public final class ChoiceTracker {
    public Object items;
    public boolean frozen;

    // Kind 3 collects flags in a sparse array; other kinds hold a list.
    public ChoiceTracker(int kind) {
        switch(kind) {
            case 3:
                this.items = new SparseBooleanArray();
                break;
            default:
                this.items = new ArrayList();
        }
    }

    public void markSelected(int index) {
        Logger.checkState(!this.frozen);
        ((SparseBooleanArray)this.items).append(index, true);
    }

    public ArrayList readyItems() {
        ArrayList selected = new ArrayList();

        for (Object element : (ArrayList)this.items) {
            LaunchRecord progress = (LaunchRecord)element;
            if (progress.config == Availability.READY) {
                selected.add(progress);
            }
        }

        return selected;
    }

    public session.SessionResult snapshot() {
        Logger.checkState(!this.frozen);
        this.frozen = true;
        return new session.SessionResult((SparseBooleanArray)this.items);
    }

    /**
     * Tries rules in order among READY records: the first resolved record, then the single record
     * whose session prefers a panel, then the sole record when allowSingle is true. Example: two
     * ready records, none resolved, one preferring a panel, returns that one; otherwise the result
     * is null.
     */
    public LaunchRecord pickSingle(boolean allowSingle) {
        ArrayList candidates = this.readyItems();

        for (Object element : candidates) {
            LaunchRecord option = (LaunchRecord)element;
            if (option.resolved) {
                return option;
            }
        }

        int count = 0;
        LaunchRecord unique = null;

        for (Object element : candidates) {
            LaunchRecord option = (LaunchRecord)element;
            if (option.session.preferPanel) {
                ++count;
                unique = option;
            }
        }

        if (count == 1) {
            return unique;
        } else {
            return allowSingle && candidates.size() == 1 ? (LaunchRecord)candidates.get(0) : null;
        }
    }

    public synchronized CountDownLatch latch() {
        this.frozen = true;
        return (CountDownLatch)this.items;
    }

    public ChoiceTracker() {
    }
}
