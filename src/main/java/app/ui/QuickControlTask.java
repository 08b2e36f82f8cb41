/*
 * Runs one quick-control step for a BootSettingsController, chosen by the kind code. Kind 0
 * refreshes the sheet when its inputs change and queues a reload. Kind 1 dismisses the sheet, and
 * kind 2 disables the pin button and queues kind 3 on the executor. Kind 3 adds "boot" to the
 * stored list, and any other kind reloads the list. Kind 3 and the reload post their results back
 * through the main handler.
 */
package app.ui;

import app.core.DispatchRunnable;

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
        switch (kind) {
            case 0: {
                // Reload the quick controls only when the state signature has changed
                BootSettingsController controller = owner;
                ChildModeStore settings = controller.settings;
                if (controller.isSheetShowing() && !controller.applying) {
                    TimedList config = new ShortcutStore(new File(controller.host.getFilesDir(), "quick-controls")).peekCached();
                    // The signature joins the focus target, both HDMI flags, the boot package and
                    // the cached config timestamp, using -1 when nothing is cached. Any change to
                    // one of them triggers a rebuild and a background reload, and an unchanged
                    // signature does nothing.
                    String signature = new StringBuilder().append(controller.focusTarget).append(":").append(settings.isHdmiBoot()).append(":")
                            .append(settings.getWatchHdmi()).append(":").append(settings.getBootPackage()).append(":").append(config == null ? -1L : config.timestamp)
                            .toString();
                    if (!signature.equals(controller.lastSignature)) {
                        controller.lastSignature = signature;
                        controller.rebuildSheet();
                        controller.executor.execute(new QuickControlTask(controller, 4));
                    }
                }
                return;
            }
            case 1: {
                SheetDialog holder = owner.sheet;
                if (holder != null) {
                    holder.dialog.dismiss();
                }
                return;
            }
            case 2: {
                BootSettingsController controller = owner;
                controller.pinButton.setEnabled(false);
                controller.executor.execute(new QuickControlTask(controller, 3));
                return;
            }
            case 3: {
                // Add "boot" to the saved quick controls, keeping the stored version
                BootSettingsController controller = owner;
                String message;
                try {
                    ShortcutStore store = new ShortcutStore(new File(controller.host.getFilesDir(), "quick-controls"));
                    TimedList config = store.reload();
                    // Copying into a new list leaves the loaded config untouched, and the contains
                    // check keeps "boot" from being added twice.
                    ArrayList list = new ArrayList<>(config.items);
                    if (!list.contains("boot")) {
                        list.add("boot");
                    }
                    long version = config.timestamp;
                    ShortcutStore.validateLayout(list);
                    // The update carries the timestamp that reload returned, so the write is tied
                    // to that stored version.
                    store.update(version, list);
                    message = null;
                } catch (IOException e) {
                    // Only IOExceptions become a message, chosen between two fixed texts by
                    // whether the exception is a ConflictException. Success leaves the message
                    // null.
                    message = e instanceof ConflictException
                            ? "\u5feb\u6377\u529f\u80fd\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u540e\u518d\u56fa\u5b9a"
                            : "\u56fa\u5b9a\u5931\u8d25\uff0c\u539f\u5feb\u6377\u914d\u7f6e\u5df2\u4fdd\u7559";
                }
                controller.mainHandler.post(new PinResultTask(controller, message, 1));
                return;
            }
            default: {
                BootSettingsController controller = owner;
                TimedList config = null;
                try {
                    config = new ShortcutStore(new File(controller.host.getFilesDir(), "quick-controls")).reload();
                } catch (IOException e) {
                    // An unreadable config is passed on as null
                }
                controller.mainHandler.post(new DispatchRunnable(controller, config, 25));
                return;
            }
        }
    }
}
