/*
 * Runs one of two follow-ups after a dialog choice, and both start by dismissing the dialog held
 * by the DesktopBackupManager. Mode 0 asks the page to test the named target with
 * PairingCallback(2). Any other mode, if the page accepts the target, clears enableAfterTest,
 * turns off boot HDMI and rebuilds the rows.
 */
package app.ui;

public final class DialogTask implements Runnable {
  public final int mode;

  public final TvSourceSettingsPage owner;

  public final DesktopBackupManager dialog;

  public final String name;

  public DialogTask(TvSourceSettingsPage owner, DesktopBackupManager dialog, String name, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.dialog = dialog;
    this.name = name;
  }

  @Override
  public final void run() { switch (mode) {
    case 0:
      ((FocusAwareDialog) dialog.store).dismiss();
      owner.requestTest(name, new PairingCallback(owner, 2));
      return;
    default:
      ((FocusAwareDialog) dialog.store).dismiss();
      if (owner.validateTarget(name)) {
        owner.enableAfterTest = false;
        try {
          owner.sourceSelector.setBootHdmi(false);
          owner.rebuildRows();
        } catch (Exception e) {
          // A failure while switching the source or rebuilding the rows is shown as an error
          // message instead of propagating.
          owner.showError(e.getMessage());
        }
      }
      return;
  } }
}
