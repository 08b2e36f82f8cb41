/*
 * Supplier whose single get may throw PackageManager.NameNotFoundException to its caller.
 */
package app.ui;

import android.content.pm.PackageManager;

public interface ThrowingSupplier {
    Object get() throws PackageManager.NameNotFoundException;
}
