/*
 * Runnable for one ChildModeRule control. Action 0 sets the owner's mode to bitIndex, and any
 * other action toggles that bit in weekdayMask; both then run the first callback, so callbacks
 * needs at least one element.
 */
package app.ui;

public final class FlagRunnable
implements Runnable {
    public final int actionId;
    public final ChildModeRule owner;
    public final int bitIndex;
    public final Runnable[] callbacks;

    public FlagRunnable(ChildModeRule owner, int bitIndex, Runnable[] callbacks, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
        this.bitIndex = bitIndex;
        this.callbacks = callbacks;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0: {
                this.owner.mode = this.bitIndex;
                this.callbacks[0].run();
                return;
            }
        }
        // XOR flips one bit: with bitIndex 2 a mask of 0b0001 becomes 0b0101, and running again
        // restores 0b0001.
        this.owner.weekdayMask ^= 1 << this.bitIndex;
        this.callbacks[0].run();
    }
}
