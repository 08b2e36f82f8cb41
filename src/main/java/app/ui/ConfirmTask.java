/*
 * Runs one of two follow-ups from a TV signal-source dialog against the host's
 * InputPairingManager, then dismisses the dialog and marks the host pending. The constructor's
 * argument order fixes kind: (source, packageName) requests a pairing and (packageName, source)
 * confirms one. In either path an exception is shown through the host's error display, and the
 * dialog stays open because dismissal comes after the store call.
 */
package app.ui;

import android.os.Handler;

// Confirms (kind 0) or requests (kind 1) a TV signal-source pairing and closes its dialog.
public final class ConfirmTask implements Runnable {
  public final String packageName;
  public final DiagnosticsController host;
  public final DesktopBackupManager dialog;
  public final SourceEntry source;
  public final int kind;

  public ConfirmTask(DiagnosticsController host, SourceEntry source, String packageName, DesktopBackupManager dialog) {
    kind = 1;
    this.host = host;
    this.source = source;
    this.packageName = packageName;
    this.dialog = dialog;
  }

  public ConfirmTask(DiagnosticsController host, String packageName, SourceEntry source, DesktopBackupManager dialog) {
    kind = 0;
    this.host = host;
    this.packageName = packageName;
    this.source = source;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        String packageName = this.packageName;
        SourceEntry source = this.source;
        DesktopBackupManager dialog = this.dialog;
        DiagnosticsController host = this.host;
        PollingTask poller = host.poller;
        Handler mainHandler = host.mainHandler;
        try {
          InputPairingManager store = host.store;
          LaunchRecord inputDevice = source.inputDevice;
          // The flag after true is set when the source has no input device, and the recorded note
          // differs in the same way: the original source menu versus a real port with picture and
          // sound.
          store.confirm("tv", packageName, true, inputDevice == null, "user",
              inputDevice != null
                  ? "用户确认原厂信号源菜单正常打开"
                  : "用户确认实际端口、画面与声音正常");
          ((FocusAwareDialog) dialog.store).dismiss();
          host.pending = true;
          // Removing before posting keeps at most one queued run of the poller, so it polls right
          // away instead of stacking.
          mainHandler.removeCallbacks(poller);
          mainHandler.post(poller);
        } catch (Exception e) {
          host.host.showError(e.getMessage());
        }
        break;
      }
      default: {
        DiagnosticsController host = this.host;
        SourceEntry source = this.source;
        String packageName = this.packageName;
        DesktopBackupManager dialog = this.dialog;
        try {
          // The request is tied to the current revision from buildState; a failure reading it is
          // caught and shown like any other.
          String revision = host.store.buildState().getString("revision");
          host.store.startRequest("tv", source.id, source.scope, revision, packageName);
          ((FocusAwareDialog) dialog.store).dismiss();
          host.pending = true;
          host.lastRequest = "";
        } catch (Exception e) {
          host.host.showError(e.getMessage());
        }
        break;
      }
    }
  }
}
