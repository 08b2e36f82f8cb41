/*
 * Availability check tied to one MediaImportDialog generation; both kinds give the same result.
 */
package app.ui;

public final class StateMatchCondition implements Availability3 {
    public final int kind;
    public final MediaImportDialog owner;
    public final TimedStopCondition check;
    public final int generation;

    public StateMatchCondition(MediaImportDialog owner, TimedStopCondition check, int generation, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.check = check;
        this.generation = generation;
    }

    @Override
    public final boolean isAvailable() {
        // True only while the wrapped condition holds, the generation captured at construction
        // still equals the dialog's, and the dialog is not paused; once the dialog's generation
        // changes, conditions built for the earlier one report false.
        switch (kind) {
            case 0:
                final MediaImportDialog dialog = owner;
                TimedStopCondition condition0 = check;
                int gen0 = generation;
                return condition0.isAvailable() && gen0 == dialog.generation && !dialog.paused;
            default:
                final MediaImportDialog dialog2 = owner;
                TimedStopCondition condition2 = check;
                int gen2 = generation;
                return condition2.isAvailable() && gen2 == dialog2.generation && !dialog2.paused;
        }
    }
}
