/*
 * Checks a typed recovery code against ChildModeStore. On a mismatch it only shows an error, and
 * on a match it marks success, closes the prompt and opens the PIN dialog with the same callbacks.
 */
package app.ui;

import android.widget.EditText;
import android.widget.TextView;

public final class RecoveryCodeVerifier implements Runnable {
    public final ChildModeStore validator;
    public final EditText input;
    public final TextView errorView;
    public final boolean[] verified;
    public final PromptDialog dialog;
    public final HostActivity host;
    public final Runnable onSuccess;
    public final Runnable onFailure;

    public RecoveryCodeVerifier(ChildModeStore validator, EditText input, TextView errorView, boolean[] verified, PromptDialog dialog, HostActivity host, Runnable onSuccess, Runnable onFailure) {
        this.validator = validator;
        this.input = input;
        this.errorView = errorView;
        this.verified = verified;
        this.dialog = dialog;
        this.host = host;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public final void run() {
        String code = input.getText().toString();
        if (!validator.matchesRecovery(code)) {
            errorView.setText("恢复码不正确");
            // A wrong code leaves the dialog open for another try.
            return;
        }
        // verified is a one-element array, so any code holding the same array can read the success
        // flag after this runs.
        verified[0] = true;
        dialog.dialog.dismiss();
        DialogRegistry.showPinDialog(host, onSuccess, true, onFailure);
    }
}
