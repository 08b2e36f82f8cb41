package app.ui;

import app.common.DispatchTask;

public final class MemoTask implements Runnable {
  public final int mode;

  public final MemoPanel owner;

  public final Request item;

  public MemoTask(MemoPanel owner, Request item, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() { switch (mode) {
    case 0: {
      // Remember focus and scroll position so the list can be restored afterwards.
      String focusKey = "memo-toggle-" + item.id;
      owner.restoreFocusKey = focusKey;
      owner.restoreScrollY = owner.views.scrollView.getScrollY();
      owner.runAction("", new DispatchTask(owner, item, 23), new MemoPanelCallback(owner, 6));
      return;
    }
    default: {
      String focusKey = "memo-edit-" + item.id;
      owner.restoreFocusKey = focusKey;
      owner.restoreScrollY = owner.views.scrollView.getScrollY();
      owner.editItem(item);
      return;
    }
  } }
}
