/*
 * A Runnable that, whatever its kind, passes its stored argument to the target dialog's
 * selectSource when run.
 */
package app.ui;

public final class CallbackTask implements Runnable {
  public final int kind;
  public final MediaImportDialog target;
  public final String argument;

  public CallbackTask(MediaImportDialog target, String argument, int kind) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final void run() {
    switch (kind) { default: target.selectSource(argument); }
  }
}
