/*
 * Runs one MediaImportDialog operation, chosen by the action code fixed at construction, so one
 * Runnable class can stand for several dialog callbacks. Codes 0 and 6 submit with true or false.
 * Codes 1 and 4 clear the expiry state, rebuild the views and restart the QR server, and code 3
 * only restarts the server. Code 5 refreshes the buttons, code 7 finishes the import, code 2 opens
 * a media picker, and any other code submits with false.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;

public final class ActionRunnable2 implements Runnable {
    /**
     * Selects the branch of run; any value outside 0 to 7 reaches the default branch, which
     * behaves like code 6.
     */
    public final int action;
    public final MediaImportDialog target;

    public ActionRunnable2(MediaImportDialog target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                target.submit(true);
                break;
            case 1:
                // The expiry flag and notice text are cleared before rebuildViews runs, and the QR
                // server starts only after the views are rebuilt; code 4 runs the same sequence.
                target.sessionExpired = false;
                target.noticeText = "";
                target.rebuildViews();
                target.startQrServer();
                break;
            case 2:
                // Does nothing while saving is set or receiving holds true, so no picker is
                // launched during an active save or receive.
                if (!target.saving && !target.receiving.get()) {
                    // The name field is read before any picker launches, whichever picker is
                    // finally used.
                    target.readNameField();
                    if (!target.pickerOpened) {
                        boolean opened = false;
                        // Try the document picker first, then fall back to the generic content picker.
                        for (String pickerAction : new String[] {
                                "android.intent.action.OPEN_DOCUMENT", "android.intent.action.GET_CONTENT"
                        }) {
                            try {
                                target.activity.startActivityForResult(new Intent(pickerAction)
                                        .setType(target.mediaType.equals("video") ? "video/*" : "image/*")
                                        .addCategory(Intent.CATEGORY_OPENABLE), 7314);
                                opened = true;
                                break;
                            } catch (ActivityNotFoundException | SecurityException ignored) {
                            }
                        }
                        // When no picker could start, or one was already opened, the app's own
                        // folder browser is opened.
                        if (!opened) target.openPicker(true);
                    } else target.openPicker(true);
                }
                break;
            case 3:
                target.startQrServer();
                break;
            case 4:
                target.sessionExpired = false;
                target.noticeText = "";
                target.rebuildViews();
                target.startQrServer();
                break;
            case 5:
                target.updateButtons();
                break;
            case 6:
                target.submit(false);
                break;
            case 7:
                target.finishImport();
                break;
            default:
                target.submit(false);
        }
    }
}
