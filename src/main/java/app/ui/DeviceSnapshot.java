/*
 * Tracks one versioned load that is done when the bit-flag parts in pendingParts are all cleared.
 * beginLoad starts a load for a key and returns its version. Callers pass that version back to
 * markPartReady or failLoad, which ignore any outdated version, so results from a superseded or
 * cancelled load change nothing. Each change finishes or advances the OperationTrace held in
 * tracker, then runs listener as a Runnable so observers re-read the fields.
 */
package app.ui;

import java.util.List;

public final class DeviceSnapshot {
  public Object tracker;
  public Object listener;
  public Object key;
  public long version;
  public int pendingParts;
  public String error;

  public DeviceSnapshot() {
    error = "";
  }

  public DeviceSnapshot(int i) {}

  public long beginLoad(int required, List deviceKey) {
    // Asking again for the same key keeps the running load and hands back its current version.
    if (key != null && key.equals(deviceKey)) {
      return version;
    }
    if (tracker != null) {
      ((OperationTrace) tracker).finish("CANCELLED", "superseded");
    }
    tracker = new OperationTrace("preview.sync", "required=" + required);
    key = deviceKey;
    version++;
    pendingParts = required;
    error = "";
    if (listener != null) {
      ((Runnable) listener).run();
    }
    return version;
  }

  public void failLoad(String message, long forVersion) {
    if (forVersion != version || key == null || !error.isEmpty()) {
      return;
    }
    error = message;
    if (tracker != null) {
      ((OperationTrace) tracker).finish("FAILED", "part_unavailable");
    }
    if (listener != null) {
      ((Runnable) listener).run();
    }
  }

  public void cancel() {
    if (tracker != null) {
      ((OperationTrace) tracker).finish("CANCELLED", "view_inactive");
    }
    key = null;
    version++;
    pendingParts = 3;
    error = "";
    if (listener != null) {
      ((Runnable) listener).run();
    }
  }

  public void markPartReady(int part, long forVersion) {
    if (forVersion != version || key == null || !error.isEmpty() || (pendingParts & part) == 0) {
      return;
    }
    // Example: with pendingParts 3, part 1 leaves 2; a repeated part 1 is then dropped by the mask
    // check above.
    pendingParts &= ~part;
    if (tracker != null) {
      ((OperationTrace) tracker).setStage(part == 1 ? "LOCAL_READY" : "BACKGROUND_READY");
      if (pendingParts == 0) {
        ((OperationTrace) tracker).finish("COMPLETED", "parts_ready_not_screen_verified");
      }
    }
    if (listener != null) {
      ((Runnable) listener).run();
    }
  }
}
