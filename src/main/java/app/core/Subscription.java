/*
 * Pairs a key with cancelled and delivered flags and a ChoiceTracker sink built with 3; equality
 * and hashing use only the key, so a set keeps one per key.
 */
package app.core;

import app.ui.ChoiceTracker;

public final class Subscription {
    public boolean cancelled;
    public boolean delivered;
    public final Object key;
    public ChoiceTracker sink;

    public Subscription(Object key) {
        super();
        this.key = key;
        this.sink = new ChoiceTracker(3);
    }

    @Override public final boolean equals(Object other) {
        boolean v0 = true;
        if(this == other) {
            return v0;
        }

        if(other != null) {
            Class loc2 = other.getClass();
            // Requires the exact class; a null key throws here and in hashCode.
            if(Subscription.class == loc2) {
                v0 = this.key.equals(((Subscription)other).key) ? true : false;
                return v0;
            }
        }

        v0 = false;
        return v0;
    }

    @Override public final int hashCode() {
        return this.key.hashCode();
    }
}
