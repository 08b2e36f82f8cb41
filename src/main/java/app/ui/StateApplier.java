/*
 * Runnable that copies a progress snapshot into an UpdateManager: downloaded bytes, total bytes
 * and a session-switch flag. It then calls notifyStateChanged, unless the manager's
 * verifyGeneration has changed since the snapshot was taken.
 */
package app.ui;

public final class StateApplier implements Runnable {
  public final UpdateManager owner;
  public final int expectedGeneration;
  public final long startValue;
  public final long endValue;
  public final boolean enabled;

  public StateApplier(UpdateManager owner, int expectedGeneration, long startValue, long endValue,
      boolean enabled) {
    this.owner = owner;
    this.expectedGeneration = expectedGeneration;
    this.startValue = startValue;
    this.endValue = endValue;
    this.enabled = enabled;
  }

  @Override public final void run() {
    UpdateManager owner = this.owner;
    int expectedGeneration = this.expectedGeneration;
    long startValue = this.startValue;
    long endValue = this.endValue;
    boolean enabled = this.enabled;
    // A differing generation means the snapshot is stale: no field is written and nothing is
    // notified.
    if (expectedGeneration != owner.verifyGeneration) return;
    owner.downloadedBytes = startValue;
    owner.totalBytes = endValue;
    owner.switchingSession = enabled;
    owner.notifyStateChanged();
  }
}
