/*
 * Runs one deferred action chosen by mode: mode 0 forces a weather refresh, mode 4 rereads a file
 * transfer page item, and any other mode does a plain refresh.
 */
package app.ui;

public final class DeferredAction implements Runnable {
  public final int mode;
  public final WeatherRefresher target;

  public final FileTransferPage page;
  public final FileEntry item;
  public final boolean preview;

  /**
   * Leaves page and item null, so objects built here must not use mode 4.
   */
  public DeferredAction(WeatherRefresher target, int mode) {
    this.mode = mode;
    this.target = target;
    this.page = null;
    this.item = null;
    this.preview = false;
  }

  /** Mode 4: once the transfer server runs, reads the file transfer page's item again to share it. */
  public DeferredAction(FileTransferPage page, FileEntry item, boolean preview, int mode) {
    this.mode = mode;
    this.target = null;
    this.page = page;
    this.item = item;
    this.preview = preview;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        target.forceRefresh();
        return;
      }
      case 4: {
        page.readItem(item, true, preview, false);
        return;
      }
      default: {
        // Covers every mode except 0 and 4.
        target.refresh(false);
      }
    }
  }
}
