package app.common;

import app.ui.ConditionTask;

/**
 * Key-tracking condition chosen by kind. Kind 27 is used for the keys of an ordinary dialog: the
 * tracker records the key for its click sounds, and the answer "not handled" leaves the key to the
 * dialog's own handling.
 */
public final class Clock implements ConditionTask {
    public final int kind;

    public Clock(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean check() {
        switch (kind) {
            case 27:
                return false;
            default:
                throw new IllegalStateException("No key condition for kind " + kind);
        }
    }
}
