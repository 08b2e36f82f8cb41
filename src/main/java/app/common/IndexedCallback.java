package app.common;

import app.ui.DiagnosticLog2;
import app.ui.ResultListener;

/**
 * A result callback that only records the outcome under its index; index 18 is the first load of
 * the desktop-backup store after process start.
 */
public final class IndexedCallback implements ResultListener {
    public final int index;

    public IndexedCallback(int index) {
        this.index = index;
    }

    @Override
    public void onResult(Object token, String value) {
        String error = value == null ? "" : value;
        DiagnosticLog2.logInfo("backup.load", "index=" + index + " result=" + (error.isEmpty() ? "ok" : "failed") + (error.isEmpty() ? "" : " error=" + error));
    }
}
