/*
 * IOException that keeps both a message and its underlying cause.
 */
package app.ui;

import java.io.IOException;

public final class WallpaperIoException extends IOException {
    public WallpaperIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
