/*
 * Checks or sets a PIN off the UI thread, then hands the outcome back to the UI thread. In commit
 * mode the entered text is hashed into a new credential; otherwise the text is verified against
 * the credential read from the ChildModeStore. Each outcome, including a caught error message,
 * goes to a PinUnlockRunnable along with every view, flag array and callback this task was given.
 */
package app.ui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class CredentialCheckTask implements Runnable {
    /**
     * True when a new PIN is being set and hashed; false when an entered PIN is checked against
     * the stored one.
     */
    public final boolean commit;
    public final String text;
    public final ChildModeStore reader;
    public final HostActivity context;
    public final PromptDialog listener;
    public final boolean[] flags;
    public final EditText input;
    public final Button[] buttons;
    public final TextView status;
    public final boolean[] results;
    public final boolean finish;
    public final Runnable callback;
    public CredentialCheckTask(boolean commit, String text, ChildModeStore reader, HostActivity context,
            PromptDialog listener, boolean[] flags, EditText input, Button[] buttons, TextView status,
            boolean[] results, boolean finish, Runnable callback) {
        this.commit = commit;
        this.text = text;
        this.reader = reader;
        this.context = context;
        this.listener = listener;
        this.flags = flags;
        this.input = input;
        this.buttons = buttons;
        this.status = status;
        this.results = results;
        this.finish = finish;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // encoded stays null in verify mode, and failure stays null unless a RuntimeException is
        // caught; in both modes an exception leaves accepted false.
        String encoded = null;
        String failure = null;
        boolean accepted = false;
        try {
            if (commit) {
                encoded = PinHasher.createHash(text);
                accepted = true;
            } else {
                accepted = PinHasher.verifyPin(text, reader.getCredential());
            }
        } catch (RuntimeException e) {
            failure = e.getMessage();
        }
        // Posted on every path, including failures, so the UI-side runnable can report the result
        // or the error message.
        context.runOnUiThread(new PinUnlockRunnable(listener, context, flags, input, buttons, failure, status,
                accepted, reader, commit, encoded, text, results, finish, callback));
    }
}
