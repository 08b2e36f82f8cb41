package app.ui;

/**
 * A kind-switch task for SettingsCapture: kind 0 is the main-thread backstop that ends the
 * capture at its time limit, kind 1 takes the next snapshot on the capture's scheduler.
 */
public final class CaptureRunnable implements Runnable {
    public final SettingsCapture capture;
    public final int kind;

    public CaptureRunnable(SettingsCapture capture, int kind) {
        this.capture = capture;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                capture.finish("time_limit");
                return;
            default:
                capture.snapshot();
                return;
        }
    }
}
