package app.ui;

/**
 * Immutable picture of the updater at one moment, built by UpdateManager.snapshotState: the check
 * state (kind), the download state (phase), the live install step (level) and the step saved in
 * prefs (category), plus what the install screen may do next. Step numbers follow
 * StatusCodes.getUpdateStepName.
 */
public final class UpdateState {
    /** Check: 1 idle, 2 checking, 3 failed. */
    public final int kind;
    /** Download: 1 idle, 2 downloading, 3 switching source, 4 verifying, 5 ready, 6 failed. */
    public final int phase;
    /** Live install step, 1..14. */
    public final int level;
    /** Install step saved under installPhase, 1 when none is saved. */
    public final int category;
    public final String label;
    public final int offset;
    /** The prepared package may be handed on (to the session or to the system installer). */
    public final boolean isWide;
    /** The system asked for confirmation and its intent is held. */
    public final boolean isSpecial;
    /** A file handed to the system installer may be opened again. */
    public final boolean isCompact;
    /** The outcome must be read back from the installed package. */
    public final boolean isEnabled;

    public UpdateState(boolean checking, String checkError, boolean downloading, boolean verifying,
                       boolean switching, boolean ready, String downloadError, int installStep,
                       String savedStep, String attempt, int session, boolean installing,
                       boolean hasConfirmIntent) {
        kind = checking ? 2 : !checkError.isEmpty() ? 3 : 1;
        // The check of a finished download sets verifying while downloading is still set.
        phase = verifying ? 4
                : downloading ? (switching ? 3 : 2)
                : ready ? 5
                : !downloadError.isEmpty() ? 6
                : 1;
        level = installStep;
        category = stepOf(savedStep);
        label = attempt;
        offset = session;
        isWide = installStep == 3 && !installing;
        isSpecial = installStep == 7 && hasConfirmIntent;
        isCompact = installStep == 4 && ready && !installing;
        isEnabled = installStep == 4 || installStep == 6 || installStep == 9;
    }

    /** The step number whose name is the given installPhase value; 14 for an unknown name. */
    public static int stepOf(String name) {
        for (int step = 1; step <= 14; step++) {
            if (app.core.StatusCodes.getUpdateStepName(step).equals(name)) {
                return step;
            }
        }
        return 14;
    }
}
