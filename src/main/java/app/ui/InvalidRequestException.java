/*
 * Checked I/O error that always carries the fixed message Invalid request.
 */
package app.ui;

import java.io.IOException;

public final class InvalidRequestException extends IOException {
    public InvalidRequestException() {
        super("Invalid request");
    }
}
