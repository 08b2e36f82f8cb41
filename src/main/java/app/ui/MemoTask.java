/*
 * Runs one of two actions on a memo list item, recording a focus key made from the item id and the
 * current scroll offset before each. Mode 0 uses the "memo-toggle-" key and saves an empty memo
 * with a SwitchDispatcher(23) and NoteAction(6) callback pair. Any other mode uses the
 * "memo-edit-" key and opens the item in the editor.
 */
package app.ui;

import app.dispatch.SwitchDispatcher;

public final class MemoTask implements Runnable {
  public final int mode;

  public final NoteController owner;

  public final Request item;

  public MemoTask(NoteController owner, Request item, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() { switch (mode) {
    case 0: {
      // Remember focus and scroll position so the list can be restored afterwards.
      String focusKey = "memo-toggle-" + item.id;
      owner.focusTarget = focusKey;
      owner.scrollY = owner.dialog.scrollView.getScrollY();
      owner.saveMemo("", new SwitchDispatcher(owner, item, 23), new NoteAction(owner, 6));
      return;
    }
    default: {
      String focusKey = "memo-edit-" + item.id;
      owner.focusTarget = focusKey;
      owner.scrollY = owner.dialog.scrollView.getScrollY();
      owner.openEditor(item);
      return;
    }
  } }
}
