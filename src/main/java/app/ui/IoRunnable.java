/*
 * A task whose run may throw IOException, unlike Runnable.
 */
package app.ui;

import java.io.IOException;

public interface IoRunnable {
  void run() throws IOException;
}
