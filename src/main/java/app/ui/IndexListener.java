/*
 * A single-method callback that receives one int, so it can be a lambda target.
 */
package app.ui;

public interface IndexListener {
    void onSelect(int value);
}
