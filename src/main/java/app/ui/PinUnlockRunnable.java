/*
 * Applies the result of a PIN check to a prompt dialog, but only while the dialog is showing and
 * the activity is not finishing or destroyed and is at least STARTED. It clears the busy flag and
 * re-enables the button row, the PIN field and the action buttons. It then shows the given error,
 * or records a failure for a wrong PIN, or takes the success path. On success it can first store a
 * new credential, then marks done, clears failures, dismisses the dialog and either shows a
 * recovery-code dialog or runs onSuccess.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

public final class PinUnlockRunnable implements Runnable {
    public final PromptDialog dialogHolder;
    public final HostActivity activity;
    /**
     * One-element arrays shared with the creator: writing index 0 here is seen by anyone holding
     * the same array, which is how busy and done state are reported back.
     */
    public final boolean[] busyFlags;
    public final EditText pinInput;
    public final Button[] actionButtons;
    public final String errorMessage;
    public final TextView messageView;
    public final boolean pinVerified;
    public final ChildModeStore callbackHost;
    public final boolean saveRequested;
    public final String savePassword;
    public final String saveConfirm;
    public final boolean[] doneFlags;
    public final boolean runAfter;
    public final Runnable onSuccess;

    public PinUnlockRunnable(PromptDialog dialogHolder, HostActivity activity,
            boolean[] busyFlags, EditText pinInput, Button[] actionButtons, String errorMessage, TextView messageView,
            boolean pinVerified, ChildModeStore callbackHost, boolean saveRequested, String savePassword, String saveConfirm,
            boolean[] doneFlags, boolean runAfter, Runnable onSuccess) {
        this.dialogHolder = dialogHolder;
        this.activity = activity;
        this.busyFlags = busyFlags;
        this.pinInput = pinInput;
        this.actionButtons = actionButtons;
        this.errorMessage = errorMessage;
        this.messageView = messageView;
        this.pinVerified = pinVerified;
        this.callbackHost = callbackHost;
        this.saveRequested = saveRequested;
        this.savePassword = savePassword;
        this.saveConfirm = saveConfirm;
        this.doneFlags = doneFlags;
        this.runAfter = runAfter;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void run() {
        Dialog dialog = this.dialogHolder.dialog;
        ViewGroup buttonRow = this.dialogHolder.buttonRow;
        // Each guard returns silently, so a result that arrives after the dialog has closed or the
        // activity has stopped changes nothing, not even the busy flag.
        if (dialog.isShowing()) {
            HostActivity activity = this.activity;
            if (!activity.isFinishing()) {
                if (!activity.isDestroyed()) {
                    // A result of compareTo >= 0 means STARTED or RESUMED, because Lifecycle.State
                    // is ordered DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED.
                    if (activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
                        this.busyFlags[0] = false;

                        int index;
                        for (index = 0; index < buttonRow.getChildCount(); ++index) {
                            View child = buttonRow.getChildAt(index);
                            child.setEnabled(true);
                        }

                        EditText input = this.pinInput;
                        input.setEnabled(true);
                        Button[] buttons = this.actionButtons;
                        int count = buttons.length;

                        for (index = 0; index < count; ++index) {
                            Button button = buttons[index];
                            button.setEnabled(true);
                        }

                        String error = this.errorMessage;
                        TextView message = this.messageView;
                        // A non-null error message takes precedence over the verification result,
                        // and neither failure nor success handling runs when it is set.
                        if (error != null) {
                            message.setText(error);
                        } else {
                            boolean verified = this.pinVerified;
                            ChildModeStore store = this.callbackHost;
                            if (!verified) {
                                store.recordFailure();
                                input.setText("");
                                message.setText("密码不正确，请重试");
                                // Requires at least five action buttons, because index 4 receives
                                // focus after a wrong PIN.
                                buttons[4].requestFocusFromTouch();
                            } else {
                                // If saving the new credential fails, the dialog stays open with
                                // done unset and failures not cleared, so the user can retry.
                                if (this.saveRequested && !store.setCredential(this.savePassword, this.saveConfirm)) {
                                    message.setText("保存失败，请重试");
                                    return;
                                }

                                this.doneFlags[0] = true;
                                store.clearFailures();
                                dialog.dismiss();
                                if (this.runAfter) {
                                    DialogRegistry.showRecoveryCodeDialog(activity, store, this.onSuccess);
                                } else {
                                    this.onSuccess.run();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
