/*
 * Work whose run may throw a missing-package or JSON exception.
 */
package app.ui;

import android.content.pm.PackageManager;

import org.json.JSONException;

public interface ThrowingTask {
    void runChecked() throws PackageManager.NameNotFoundException,JSONException;
}
