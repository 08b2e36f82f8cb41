/*
 * IOException for a failed update install preparation. It keeps the reason, step, location and
 * byte counts next to the cause, under a fixed message. describe flattens them into one line of
 * key=value pairs.
 */
package app.ui;

import java.io.IOException;

public final class UpdatePreparationException extends IOException {
    public final String reason;
    public final String step;
    public final String location;
    public final long requiredBytes;
    public final long availableBytes;

    public UpdatePreparationException(final String reason, final String step, final String location, final long requiredBytes, final long availableBytes, final Exception cause) {
        super("Update installation preparation failed", cause);
        this.reason = reason;
        this.step = step;
        this.location = location;
        this.requiredBytes = requiredBytes;
        this.availableBytes = availableBytes;
    }

    public final String describe() {
        Throwable cause = this.getCause();
        // The cause appears only as its simple class name, or as "none" when there is none; its
        // message is left out.
        return "reason=" + this.reason + " step=" + this.step + " location=" + this.location + " requiredBytes=" + this.requiredBytes + " availableBytes=" + this.availableBytes + " cause=" + (cause == null ? "none" : cause.getClass().getSimpleName());
    }
}
