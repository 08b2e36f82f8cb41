/*
 * Delivers the result of a memo load to a NoteController, where a null list means the read failed.
 * Kind 0 covers a panel with no dialog open and only stores the list and runs the close callback.
 * Any other kind updates the open dialog: on failure it swaps the content for a Retry button and
 * an error status. On success it reopens the editor or the list. Both branches do nothing once the
 * panel is closed.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public final class MemoLoadTask implements Runnable {

    public final NoteController notes;
    public final List items;
    public final int kind;

    public MemoLoadTask(NoteController notebook, ArrayList arrayList, int i) {
        this.kind = i;
        this.notes = notebook;
        this.items = arrayList;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                NoteController panel = this.notes;
                // Kind 0 applies only while no dialog is showing; a result that arrives after a
                // dialog opens is ignored here.
                if (!panel.closed && panel.dialog == null) {
                    List list = this.items;
                    // On failure loaded becomes false but the earlier memos are kept.
                    panel.loaded = list != null;
                    if (panel.loaded) {
                        panel.memos = list;
                    }
                    panel.onClose.run();
                    return;
                }
                return;
            default:
                NoteController memoPanel = this.notes;
                Runnable callback = memoPanel.onClose;
                HostActivity host = memoPanel.host;
                // This branch needs an open dialog, the opposite of kind 0.
                if (!memoPanel.closed && memoPanel.dialog != null) {
                    List result = this.items;
                    if (result == null) {
                        memoPanel.loaded = false;
                        callback.run();
                        // On failure the dialog content is cleared and replaced by a single Retry
                        // button 34.56 units high.
                        memoPanel.dialog.contentLayout.removeAllViews();
                        View button = memoPanel.createButton(host.selectByMode("重新读取", "Retry"), "memo-reload", new NoteAction(memoPanel, 1), false);
                        memoPanel.dialog.contentLayout.addView(button, new LinearLayout.LayoutParams(-2, host.toPixels(34.56F)));
                        memoPanel.statusView.setText(host.selectByMode("记事无法读取，原文件已保留", "Cannot read notes. The original file is retained."));
                        Toaster.applyStatusIcon(memoPanel.statusView, 2);
                        memoPanel.statusView.setVisibility(View.VISIBLE);
                        // The action bar is shown only if it still has buttons.
                        memoPanel.dialog.setActionsVisible(memoPanel.dialog.buttonBar.getChildCount() > 0);
                        // The sheet is shortened by 82 to fit the reduced content.
                        memoPanel.dialog.sheetHeight -= 82F;
                        button.requestFocusFromTouch();
                        return;
                    }
                    memoPanel.memos = result;
                    memoPanel.loaded = true;
                    callback.run();
                    // The editor reopens for a new memo, or for an existing one still found by its
                    // id; if that memo no longer exists, editing is dropped and the list is shown.
                    if (memoPanel.editing && (!memoPanel.existing || memoPanel.findMemo(memoPanel.memoId) != null)) {
                        memoPanel.showEditor("memo-text");
                        return;
                    } else {
                        memoPanel.editing = false;
                        memoPanel.showList(memoPanel.focusTarget);
                        return;
                    }
                }
                return;
        }
    }
}
