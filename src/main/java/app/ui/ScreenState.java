package app.ui;

/**
 * Static state read by the management screen's navigation buttons (TaskRunnable3 kind 7). The
 * read only loads the class; no code writes the value, so it stays 0.
 */
public final class ScreenState {
    public static int value;

    private ScreenState() {}
}
