/*
 * Batches errors reported close together, using one above Long.MIN_VALUE to mean unset. The first
 * report opens a 200 ms window, and the first report at or after its end throws the held first
 * error with itself suppressed. Reports in between are dropped. No window opens while ExecutorPool
 * has users, so errors are then only held.
 */
package app.dialog;

import android.os.SystemClock;

public final class ErrorThrottle {
  public Exception pendingError;
  public long deadline = -9223372036854775807L;
  public long retryAt = -9223372036854775807L;

  public final void reportError(Exception error) {
    long startTime = SystemClock.elapsedRealtime();
    if (pendingError == null) {
      pendingError = error;
    }
    if (deadline == -9223372036854775807L) {
      boolean maintenanceRunning;
      synchronized (ExecutorPool.lock) {
        maintenanceRunning = ExecutorPool.users > 0;
      }
      if (!maintenanceRunning) {
        deadline = startTime + 200L;
      }
    }
    // With reports at 1000, 1100 and 1250 ms, the third throws the first error with the third
    // suppressed.
    if (deadline != -9223372036854775807L && startTime >= deadline) {
      if (pendingError != error) {
        pendingError.addSuppressed(error);
      }
      error = pendingError;
      pendingError = null;
      deadline = -9223372036854775807L;
      retryAt = -9223372036854775807L;
      throw rethrow(error);
    }
    retryAt = startTime + 50L;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
