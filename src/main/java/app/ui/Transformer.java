/*
 * Maps one ScreensaverSettings value to another.
 */
package app.ui;

public interface Transformer {
    ScreensaverSettings transform(ScreensaverSettings settings);
}
