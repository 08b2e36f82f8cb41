package app.ui;

/**
 * A follow-up action that needs no owner. Kind 2 stands where a caller must pass a Runnable but
 * nothing is left to do (a sheet closing, a choice already saved by its channel).
 */
public final class StaticTask implements Runnable {
    public final int kind;

    public StaticTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
            default:
                break;
        }
    }
}
