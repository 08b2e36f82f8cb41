/*
 * Runnable that dismisses the given sheet's dialog only while the owning FileToolsController's
 * busy flag is false, so the dialog stays open while busy is set.
 */
package app.ui;

public final class DialogDismisser implements Runnable {
  public final int kind;
  public final FileToolsController owner;
  public final SheetDialog dialog;

  public DialogDismisser(FileToolsController owner, SheetDialog dialog, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        if (!owner.busy) {
          dialog.dialog.dismiss();
        }
        return;
      default:
        if (!owner.busy) {
          dialog.dialog.dismiss();
        }
    }
  }
}
