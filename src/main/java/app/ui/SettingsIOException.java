/*
 * An IOException that also carries the source and target strings given with its message.
 */
package app.ui;

import java.io.IOException;

public final class SettingsIOException extends IOException {
    public final String source;
    public final String target;

    public SettingsIOException(String source, String target, String message) {
        super(message);
        this.source = source;
        this.target = target;
    }
}
