package app.ui;

import app.action.AnswerRecord;

/**
 * Immutable pair holding an AnswerRecord target and an integer slot, both set at construction.
 */
public final class TaggedRef {
    public final int slot;
    public final AnswerRecord target;

    public TaggedRef(AnswerRecord target, int slot) {
        super();
        this.slot = slot;
        this.target = target;
    }
}
