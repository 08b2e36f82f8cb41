package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

/**
 * On dismissal it releases what the dialog held: the text holder, the input field, the executor's
 * tasks and the background bitmap. It also drops the dialog's registry entry and then runs the
 * callback unless the dialog was cancelled. The String and boolean arrays are one-element holders
 * shared with the code that built the listener.
 */
public final class DismissCleanupListener implements DialogInterface.OnDismissListener {
    public final EditText input;
    public final String[] texts;
    public final PromptDialog owner;
    public final HostActivity key;
    public final Runnable callback;
    public final ExecutorService executor;
    public final boolean[] cancelled;

    public DismissCleanupListener(String[] strings, EditText edit, ExecutorService executor, PromptDialog panel, HostActivity activity, boolean[] cancelledFlag, Runnable callback) {
        texts = strings;
        input = edit;
        this.executor = executor;
        owner = panel;
        key = activity;
        cancelled = cancelledFlag;
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        texts[0] = "";
        input.setText("");
        executor.shutdownNow();
        owner.background.clearBitmap();
        HostActivity activity = key;
        // The entry is removed only if it still maps to this dialog, so a newer dialog registered
        // for the same activity is kept.
        if (DialogRegistry.pinDialogs.get(activity) == owner.dialog) {
            DialogRegistry.pinDialogs.remove(activity);
        }
        // cancelled[0] is read at dismiss time, so it must be set before dismissing to suppress
        // the callback.
        if (!cancelled[0] && callback != null) {
            callback.run();
        }
    }
}
