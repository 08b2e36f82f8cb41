package app.ui;

public final class DeferredAction implements Runnable {
  public final int mode;
  public final WeatherRefresher target;

  public DeferredAction(WeatherRefresher target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final void run() {
    // Mode 0 forces a refresh, and any other mode calls refresh(false).
    switch (mode) {
      case 0: {
        target.forceRefresh();
        return;
      }
      default: {
        target.refresh(false);
      }
    }
  }
}
