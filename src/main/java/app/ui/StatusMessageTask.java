/*
 * Sends one of two fixed status messages to a ValueListener, chosen by kind and always with false.
 * Kind 0 reports that the icon library is refreshing, and any other kind reports that the icon
 * list is unavailable.
 */
package app.ui;

public final class StatusMessageTask implements Runnable {
  public final int kind;
  public final ValueListener host;

  public StatusMessageTask(ValueListener host, int kind) {
    this.kind = kind;
    this.host = host;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        host.notifyChange("图标库正在刷新", false);
        break;
      default:
        host.notifyChange("图标清单不可用，请重试", false);
        break;
    }
  }
}
