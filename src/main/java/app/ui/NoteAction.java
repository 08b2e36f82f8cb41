/*
 * Runnable that carries out one NoteController operation chosen by kind. Kinds 0 to 6 drive panel
 * state: closing, loading, opening the editor, toggling delete confirmation, leaving edit mode,
 * saving or deleting, and returning to the list. Kind 7 compares NoteStore's write counter with
 * the controller's last seen value to open the dialog or reload. Kinds 8 and 9 read the notes
 * under NoteStore.LOCK and post the list back through the controller's handler.
 */
package app.ui;

import app.dialog.ActionTask;
import app.dispatch.SwitchDispatcher;
import app.maintenance.ActionHandler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Action on NoteController chosen by kind; any kind above 9 creates the dialog.
 */
public final class NoteAction implements Runnable {
    public final int kind;
    public final NoteController owner;

    public NoteAction(NoteController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Same as kind 8 except that the MemoLoadTask is built with mode 1 rather than 0. A read
     * failure posts a null list instead of throwing.
     */
    private final void reloadNoteList() {
        NoteController owner = this.owner;

        ArrayList<Request> list;
        try {
            NoteStore store = owner.store;
            store.getClass();
            // The read holds the shared NoteStore.LOCK, so it can't interleave with other code
            // that holds the same lock.
            synchronized (NoteStore.LOCK) {
                list = store.readNotes();
            }
        } catch (IOException e) {
            list = null;
        }

        owner.handler.post(new MemoLoadTask(owner, list, 1));
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.requestClose();
                return;
            case 1:
                this.owner.showLoading();
                return;
            case 2:
                this.owner.openEditor(null);
                return;
            case 3:
                NoteController memoPanel = this.owner;
                memoPanel.syncDraft();
                // Flips delete confirmation, and case 5 reads this flag to choose between deleting
                // and saving.
                memoPanel.confirming = !memoPanel.confirming;
                memoPanel.hideKeyboard();
                memoPanel.showEditor("memo-delete");
                return;
            case 4:
                this.owner.hideKeyboard();
                this.owner.editing = false;
                this.owner.showLoading();
                return;
            case 5:
                NoteController panel = this.owner;
                HostActivity host = panel.host;
                panel.syncDraft();
                panel.hideKeyboard();
                String memoId = panel.memoId;
                String draft = panel.draft;
                int index;
                // The loop stops at the first memo whose id equals memoId. If no memo matches,
                // index ends at memos.size(), for example 3 for a three-note list.
                if (panel.confirming) {
                    for (index = 0; index < panel.memos.size() && !((Request) panel.memos.get(index)).id.equals(memoId); ++index) {
                    }

                    panel.saveMemo(host.selectByMode("记事已删除", "Note deleted"), new SwitchDispatcher(panel, memoId, 24), new ActionTask(index, 10, panel));
                } else {
                    panel.saveMemo(host.selectByMode("记事已保存", "Note saved"), new ActionHandler(panel, memoId, draft, 4), new TaskRunnable2(panel, memoId, 1));
                }

                return;
            case 6:
                this.owner.showList(this.owner.focusTarget);
                return;
            case 7:
                NoteController watcher = this.owner;
                long writes = NoteStore.writeCount.get();
                // Acts only when the store's write count has changed since the last check and the
                // panel isn't closed. The dialog is opened if it doesn't exist yet, and the list
                // is reloaded only while the user isn't editing or saving.
                if (writes != watcher.lastChange && !watcher.closed) {
                    watcher.lastChange = writes;
                    if (watcher.dialog == null) {
                        watcher.openDialog();
                    } else if (!watcher.editing && !watcher.saving) {
                        watcher.showLoading();
                    }
                }

                return;
            case 8:
                NoteController owner = this.owner;

                ArrayList<Request> list;
                try {
                    NoteStore store = owner.store;
                    store.getClass();
                    synchronized (NoteStore.LOCK) {
                        list = store.readNotes();
                    }
                } catch (IOException e) {
                    list = null;
                }

                owner.handler.post(new MemoLoadTask(owner, list, 0));
                return;
            case 9:
                this.reloadNoteList();
                return;
            default:
                this.owner.createDialog();
        }
    }
}
