package app.ui;

/**
 * Shows the result of pinning "boot" to the quick controls on the boot sheet. A null message means
 * the pin was saved: the sheet says so and rereads the quick-controls layout, which relabels the
 * pin button. Any other message is shown and the button can be used again.
 */
public final class PinResultTask implements Runnable {
    public final BootSettingsController controller;
    public final String message;
    public final int kind;

    public PinResultTask(BootSettingsController controller, String message, int kind) {
        this.controller = controller;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        BootSettingsController c = controller;
        if (c.released || !c.isSheetShowing()) return;
        if (message == null) {
            Toaster.showSuccess(c.host, "\u5df2\u56fa\u5b9a\u5230\u5feb\u6377\u63a7\u5236");
            c.executor.execute(new QuickControlTask(c, 4));
        } else {
            c.pinButton.setEnabled(true);
            Toaster.forActivity(c.host).enqueue(message, 2);
        }
    }
}
