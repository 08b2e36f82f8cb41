package app.ui;

/** Tells whether the dialog is still on the given generation and not paused. */
public final class TaskState implements Availability3 {
    /**
     * Generation captured at creation; once the dialog moves to another generation or pauses,
     * isAvailable returns false for every kind.
     */
    public final int generation;
    public final int kind;
    public final MediaImportDialog owner;

    public TaskState(final MediaImportDialog owner, final int generation, final int n) {
        this.kind = n;
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public final boolean isAvailable() {
        switch (this.kind) {
            default: {
                final MediaImportDialog owner = this.owner;
                return this.generation == owner.generation && !owner.paused;
            }
            case 1: {
                final MediaImportDialog owner2 = this.owner;
                return this.generation == owner2.generation && !owner2.paused;
            }
        }
    }
}
