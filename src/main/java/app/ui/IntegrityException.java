/*
 * IOException with a fixed message reporting failed APK integrity verification.
 */
package app.ui;

import java.io.IOException;

public final class IntegrityException extends IOException {
    public IntegrityException() {
        super("APK integrity verification failed");
    }
}
