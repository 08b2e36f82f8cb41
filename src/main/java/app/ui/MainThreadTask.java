package app.ui;

/**
 * Hands a home-guard coordinator step over to the main looper; {@code kind} picks the step:
 * 3 cancels the pending home request, 4 tears the coordinator down, 5 clears the request's
 * callbacks.
 */
public final class MainThreadTask implements Runnable {
    public final int kind;

    public MainThreadTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                HomeGuardCoordinator.cancelPendingHome();
                break;
            case 4:
                HomeGuardCoordinator.destroy();
                break;
            default:
                HomeGuardCoordinator.clearHomeRequestCallbacks();
                break;
        }
    }
}
