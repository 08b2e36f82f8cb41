/*
 * Applies a finished file operation's outcome to a FileToolsController. A result is applied only
 * while the controller is alive and its requestToken still equals this requestId, so a result from
 * a superseded request is silently dropped.
 */
package app.ui;

public final class ResultCallback implements Runnable {
  public final int mode;
  public final FileToolsController owner;
  public final int requestId;
  public final DiagnosticArchive item;
  public final String action;

  /**
   * The two constructors differ only in argument order: item before action gives mode 1, and
   * action before item gives mode 0.
   */
  public ResultCallback(FileToolsController owner, int requestId, DiagnosticArchive item, String action) {
    mode = 1;
    this.owner = owner;
    this.requestId = requestId;
    this.item = item;
    this.action = action;
  }

  public ResultCallback(FileToolsController owner, int requestId, String action, DiagnosticArchive item) {
    mode = 0;
    this.owner = owner;
    this.requestId = requestId;
    this.action = action;
    this.item = item;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        FileToolsController owner = this.owner;
        int requestId = this.requestId;
        String action = this.action;
        DiagnosticArchive item = this.item;
        if (owner.isAlive()) {
          if (requestId == owner.requestToken) {
            owner.busy = false;
            // In mode 0 an empty action means success. Any other text is an error message that is
            // shown by re-rendering.
            if (action.isEmpty()) {
              owner.phase = "list";
              owner.focusKey = "file-" + item.id;
              owner.loadList();
              Toaster.showSuccess(owner.host, "已发送到手机设置网页");
            } else {
              owner.errorMessage = action;
              owner.render();
            }
          }
        }
        return;
      }
      default: {
        FileToolsController owner = this.owner;
        int requestId = this.requestId;
        DiagnosticArchive item = this.item;
        String action = this.action;
        if (owner.isAlive()) {
          if (requestId == owner.requestToken) {
            owner.busy = false;
            // Mode 1 keeps the item as the receipt, then clears the pending state, the source
            // index and the connection before choosing a screen.
            owner.receipt = item;
            owner.pending = null;
            owner.sourceIndex = 0;
            owner.connection.resetConnection();
            // Only "download" opens the receipt detail. Any other action returns to the list
            // focused on the item.
            if (action.equals("download")) {
              owner.phase = "detail";
              owner.focusKey = "file-download";
              owner.openReceipt();
            } else {
              owner.phase = "list";
              owner.focusKey = "file-" + item.id;
              owner.loadList();
              Toaster.showSuccess(owner.host, "文件已保存到已接收");
            }
          }
        }
      }
    }
  }
}
