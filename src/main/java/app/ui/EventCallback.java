/*
 * Callback that receives each event as a string key and string value.
 */
package app.ui;

public interface EventCallback {
    void onEvent(String key, String value);
}
