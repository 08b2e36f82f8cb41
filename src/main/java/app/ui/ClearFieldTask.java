/*
 * Runnable that nulls one animation field on its OptionSelector when run: kind 0 clears
 * pendingAnimation, and every other kind clears overlayAnimation.
 */
package app.ui;

public final class ClearFieldTask implements Runnable {
    public final int kind;
    public final OptionSelector owner;

    public ClearFieldTask(OptionSelector owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.pendingAnimation = null;
                break;
            default:
                this.owner.overlayAnimation = null;
        }
    }
}
