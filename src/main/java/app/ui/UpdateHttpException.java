package app.ui;

import java.io.IOException;

// Signals a failed update HTTP request.
public final class UpdateHttpException extends IOException {
    public final int statusCode;

    /**
     * The message is always the same, and only statusCode tells failures apart.
     */
    public UpdateHttpException(int i) {
        super("Update HTTP failure");
        this.statusCode = i;
    }
}
