package app.ui;

/**
 * Deferred steps of the home screen's input switch; kind selects the step. Kind 6 prepares the
 * chosen input (a TV input id, or a vendor input when vendor is set) on the home screen's worker
 * queue and hands the launcher to InputSwitchController.applyInputResult.
 */
public final class InputSwitchAction implements Runnable {
    public final int kind;
    public final InputSwitchController owner;
    public final String inputId;
    public final boolean vendor;

    public InputSwitchAction(InputSwitchController owner, String inputId, boolean vendor, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.inputId = inputId;
        this.vendor = vendor;
    }

    @Override
    public void run() {
        switch (kind) {
            default: {
                InputSwitchController controller = owner;
                controller.activity.inputSwitchPending = true;
                controller.activity.workerQueue.schedule(
                        new HomeCheckCallback(controller.activity.getApplicationContext(), inputId, vendor),
                        new CallbackForwarder(controller, 0));
            }
        }
    }
}
