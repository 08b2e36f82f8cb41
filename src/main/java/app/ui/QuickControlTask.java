package app.ui;

import app.common.DeferredCall;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class QuickControlTask implements Runnable {

    public final int kind;
    public final BootSettingsController owner;

    public QuickControlTask(BootSettingsController controller, int kind) {
        this.kind = kind;
        owner = controller;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 checks for changes, 1 dismisses the dialog, 2 and 3 pin "boot", and any other
        // kind reads the config.
        switch (kind) {
            case 0: {
                // Reload the quick controls only when the state signature has changed
                BootSettingsController controller = owner;
                BootSettings settings = controller.settings;
                // Skipped while hidden or while an editor is open; a missing config counts as
                // version -1.
                if (controller.isShowing() && controller.activeEditor == null) {
                    QuickControlsConfig config = new QuickControlsStore(new File(controller.context.getFilesDir(), "quick-controls")).readOrNull();
                    String signature = new StringBuilder().append(controller.currentPage()).append(":").append(settings.currentMode()).append(":")
                            .append(settings.currentLayout()).append(":").append(settings.currentOrder()).append(":").append(config == null ? -1L : config.version)
                            .toString();
                    if (!signature.equals(controller.lastSignature)) {
                        controller.lastSignature = signature;
                        controller.invalidate();
                        // Kind 4 rereads the config on the executor, and the result is posted back
                        // to the handler.
                        controller.executor.execute(new QuickControlTask(controller, 4));
                    }
                }
                return;
            }
            case 1: {
                SheetDialog holder = owner.dialogHolder;
                if (holder != null) {
                    holder.dialog.dismiss();
                }
                return;
            }
            case 2: {
                BootSettingsController controller = owner;
                // The button is disabled before the write is queued on the executor.
                controller.pinButton.setEnabled(false);
                controller.executor.execute(new QuickControlTask(controller, 3));
                return;
            }
            case 3: {
                // Add "boot" to the saved quick controls, keeping the stored version
                BootSettingsController controller = owner;
                String message;
                try {
                    QuickControlsStore store = new QuickControlsStore(new File(controller.context.getFilesDir(), "quick-controls"));
                    QuickControlsConfig config = store.read();
                    ArrayList list = new ArrayList<>(config.ids);
                    // Added only once, so pinning again does not duplicate the entry.
                    if (!list.contains("boot")) {
                        list.add("boot");
                    }
                    // The version read here is written back; a ConfigChangedException from the
                    // store gets its own message.
                    long version = config.version;
                    QuickControlsStore.normalize(list);
                    store.write(version, list);
                    // A null message marks success for the result task.
                    message = null;
                } catch (IOException e) {
                    message = e instanceof ConfigChangedException
                            ? "\u5feb\u6377\u529f\u80fd\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u540e\u518d\u56fa\u5b9a"
                            : "\u56fa\u5b9a\u5931\u8d25\uff0c\u539f\u5feb\u6377\u914d\u7f6e\u5df2\u4fdd\u7559";
                }
                // The result goes back through the handler on success and on failure alike.
                controller.handler.post(new PinResultTask(controller, message, 1));
                return;
            }
            default: {
                BootSettingsController controller = owner;
                QuickControlsConfig config = null;
                try {
                    config = new QuickControlsStore(new File(controller.context.getFilesDir(), "quick-controls")).read();
                } catch (IOException e) {
                    // An unreadable config is passed on as null
                }
                // A null config here means the read failed.
                controller.handler.post(new DeferredCall(controller, config, 25));
                return;
            }
        }
    }
}
