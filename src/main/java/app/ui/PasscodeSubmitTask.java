/*
 * Handles submission of a six-digit parent PIN from a dialog. In setup mode the first valid entry
 * is kept and a second matching entry is required; outside setup mode a lockout time is checked
 * first. The one-element arrays busy, firstEntry and cancelled are mutable state shared with the
 * dialog and with the background task. Once input is accepted, every control is disabled and the
 * work passes to a CredentialCheckTask on the executor, which receives the same views and arrays.
 */
package app.ui;

import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

public final class PasscodeSubmitTask implements Runnable {
    public final Runnable onSuccess;
    public final boolean[] cancelled;
    public final EditText passwordInput;
    public final String[] firstEntry;
    public final TextView statusText;
    public final Button[] keypadButtons;
    public final PromptDialog dialog;
    public final boolean[] busy;
    public final boolean setupMode;
    public final ChildModeStore attemptTracker;
    public final HostActivity host;
    public final ExecutorService executor;
    public final boolean finished;

    public PasscodeSubmitTask(boolean[] busy, EditText passwordInput, TextView statusText,
            boolean setupMode, String[] firstEntry, PromptDialog dialog, Button[] keypadButtons,
            ChildModeStore attemptTracker, ExecutorService executor, HostActivity host,
            boolean[] cancelled, boolean finished, Runnable onSuccess) {
        this.busy = busy;
        this.passwordInput = passwordInput;
        this.statusText = statusText;
        this.setupMode = setupMode;
        this.firstEntry = firstEntry;
        this.dialog = dialog;
        this.keypadButtons = keypadButtons;
        this.attemptTracker = attemptTracker;
        this.executor = executor;
        this.host = host;
        this.cancelled = cancelled;
        this.finished = finished;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void run() {
        // Child 1 of this row is the button whose label switches between the set and confirm
        // prompts.
        ViewGroup buttonRow = dialog.buttonRow;
        // While a check is in flight, busy is true and any further submission returns with no
        // visible feedback.
        if (busy[0]) {
            return;
        }
        String value = passwordInput.getText().toString();
        // Invalid input leaves firstEntry untouched, so during setup a mistyped confirmation can
        // be retried without losing the first entry.
        if (!PinHasher.isSixDigitPin(value)) {
            statusText.setText("请输入 6 位数字");
            return;
        }
        // In setup mode the first entry is stored and has to be confirmed by a second one.
        if (setupMode && firstEntry[0].isEmpty()) {
            firstEntry[0] = value;
            passwordInput.setText("");
            passwordInput.setHint("再次输入 6 位数字");
            passwordInput.setContentDescription("再次输入家长密码");
            ((Button) buttonRow.getChildAt(1)).setText("确认密码");
            statusText.setText("请再次输入相同的密码");
            keypadButtons[4].requestFocusFromTouch();
            return;
        }
        // A mismatch clears firstEntry, so the next valid submission is treated as a new first
        // entry.
        if (setupMode && !firstEntry[0].equals(value)) {
            firstEntry[0] = "";
            passwordInput.setText("");
            passwordInput.setHint("输入 6 位数字");
            ((Button) buttonRow.getChildAt(1)).setText("设置密码");
            statusText.setText("两次密码不一致，请重新设置");
            keypadButtons[4].requestFocusFromTouch();
            return;
        }
        // The retry time is compared with elapsedRealtime, so it must use the same clock; for
        // example, a retry time of 5000 with a current time of 3000 is rejected.
        if (!setupMode && attemptTracker.getRetryAfter() > SystemClock.elapsedRealtime()) {
            statusText.setText("输入次数过多，请稍后重试");
            return;
        }
        // busy is set before any control is disabled, so a repeated submit during this block also
        // returns early.
        busy[0] = true;
        int index = 0;
        while (index < buttonRow.getChildCount()) {
            buttonRow.getChildAt(index).setEnabled(false);
            index++;
        }
        passwordInput.setEnabled(false);
        index = 0;
        // Assumes keypadButtons holds at least 12 buttons; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        while (index < 12) {
            keypadButtons[index].setEnabled(false);
            index++;
        }
        statusText.setText(setupMode ? "正在保存…" : "正在验证…");
        executor.execute(new CredentialCheckTask(setupMode, value, attemptTracker, host, dialog,
                busy, passwordInput, keypadButtons, statusText, cancelled, finished, onSuccess));
    }
}
