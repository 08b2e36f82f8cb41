/*
 * Callback with separate hide and show operations.
 */
package app.ui;

public interface Listener {
    void hide();

    void show();
}
