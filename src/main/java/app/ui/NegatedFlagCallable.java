package app.ui;

import java.util.concurrent.Callable;

/**
 * Returns true while the owner is not destroyed. Both modes give the same result.
 */
public final class NegatedFlagCallable implements Callable {
    public final int mode;
    public final DesktopGuard owner;

    public NegatedFlagCallable(DesktopGuard owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object call() {
        switch (mode) {
            case 0:
                return !owner.destroyed;
            default:
                return !owner.destroyed;
        }
    }
}
