/*
 * Immutable value that holds a base state and an end state, each as a time, an amount, a count and
 * a CoverCache, plus two timestamps. Two snapshots are equal only when all ten fields match, and
 * hashCode is built from those same fields.
 */
package app.dispatch;

import app.source.CoverCache;

import java.util.Objects;

import app.player.Amount;

public final class Snapshot implements EventContext {
    public final long baseTime;
    public final Amount baseValue;
    public final int baseCount;
    public final CoverCache baseLimit;
    public final long endTime;
    public final Amount endValue;
    public final int endCount;
    public final CoverCache endLimit;
    public final long createdAt;
    public final long updatedAt;

    public Snapshot(long baseTime, Amount baseValue, int baseCount, CoverCache baseLimit, long endTime, Amount endValue, int endCount, CoverCache endLimit, long createdAt, long updatedAt) {
        this.baseTime = baseTime;
        this.baseValue = baseValue;
        this.baseCount = baseCount;
        this.baseLimit = baseLimit;
        this.endTime = endTime;
        this.endValue = endValue;
        this.endCount = endCount;
        this.endLimit = endLimit;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    @Override
    public final boolean equals(Object other) {
        // Identity check first, which skips the field-by-field comparison.
        if (this == other) {
            return true;
        } else if (other != null && Snapshot.class == other.getClass()) {
            Snapshot snapshot = (Snapshot)other;
            // Primitive fields are compared first because they are cheaper; Objects.equals treats
            // two null references as equal, so a null amount or limit does not throw.
            return this.baseTime == snapshot.baseTime && this.baseCount == snapshot.baseCount && this.endTime == snapshot.endTime && this.endCount == snapshot.endCount && this.createdAt == snapshot.createdAt && this.updatedAt == snapshot.updatedAt && Objects.equals(this.baseValue, snapshot.baseValue) && Objects.equals(this.baseLimit, snapshot.baseLimit) && Objects.equals(this.endValue, snapshot.endValue) && Objects.equals(this.endLimit, snapshot.endLimit);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        Object[] values = new Object[]{this.baseTime, this.baseValue, this.baseCount, this.baseLimit, this.endTime, this.endValue, this.endCount, this.endLimit, this.createdAt, this.updatedAt};
        // Objects.hash boxes the primitives and hashes the array in field order, so snapshots that
        // are equal always produce equal hashes.
        return Objects.hash(values);
    }
}
