/*
 * An IOException with a fixed wallpaper-service-unavailable message. It carries an integer code
 * that the constructor stores unchanged for callers to read.
 */
package app.ui;

import java.io.IOException;

public final class WallpaperUnavailableException extends IOException {
    public final int code;

    public WallpaperUnavailableException(int i) {
        super("Wallpaper service unavailable");
        this.code = i;
    }
}
