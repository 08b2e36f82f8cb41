/*
 * Callback that receives a string key and its new boolean value.
 */
package app.ui;

public interface ValueListener {
  void notifyChange(String key, boolean value);
}
