/*
 * Applies a loaded shortcut list to a QuickControlsPage, either as a restore-time reload or after
 * a normal load. It replaces the page's snapshot and order and merges any one-shot saved state,
 * including a draft order not yet saved. It then rebuilds views and restores scroll and focus.
 */
package app.ui;

import android.os.Bundle;

import app.dialog.ActionTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class QuickContentApplier implements Runnable {
    public final QuickControlsPage owner;
    public final boolean restoring, fromUser;
    public final TimedList content;
    public QuickContentApplier(QuickControlsPage page, boolean restored,
                        TimedList loaded, boolean explicit) {
        owner = page;
        restoring = restored;
        content = loaded;
        fromUser = explicit;
    }

    @Override public final void run() {
        QuickControlsPage p = owner;
        ArrayList<String> order = p.order;
        if (p.destroyed) return;
        // A restoring run clears reloadQueued and a normal run clears busy. When restoring, the
        // busy check below therefore still sees a load in flight.
        if (restoring) p.reloadQueued = false;
        else p.busy = false;
        // A restore never overwrites an edit in progress, a pending save or retained state.
        if (restoring && (p.busy || p.hasPendingEdit()
                || p.pendingOrder != null || p.retained)) return;
        if (content == null) {
            p.error = "无法读取快捷功能，原文件已保留。请检查存储后重新读取。";
            p.rebuildViews();
            return;
        }
        List<String> loaded = content.items;
        long revision = content.timestamp;
        // A normal load always counts as changed. A restore counts only if its timestamp or items
        // differ from the current snapshot.
        boolean loadedChanged = !restoring
                || revision != p.snapshot.timestamp
                || !loaded.equals(p.snapshot.items);
        if (!loadedChanged) {
            p.updatePreview();
            p.refreshIfChanged();
            return;
        }
        p.snapshot = content;
        order.clear();
        order.addAll(loaded);
        p.error = "";
        p.retried = false;
        p.pendingOrder = null;
        boolean focusContent = fromUser || p.rootLayout.hasFocus();
        Bundle saved = p.savedState;
        // savedState is consumed once and nulled, so a later load does not apply it again.
        if (saved != null) {
            p.savedState = null;
            focusContent |= saved.getBoolean("quick-content-focus");
            p.focusKey = saved.getString("quick-selected", "");
            p.defaultFocus = saved.getString("quick-focus", "");
            p.saveFocusKey = saved.getString("quick-save-focus", "");
            p.saveNotice = saved.getString("quick-save-notice",
                    "快捷功能已保存");
            p.scrollY = saved.getInt("quick-scroll");
            ArrayList<String> restored = saved.getStringArrayList("quick-order");
            // A restored order is valid only with no duplicates and only known keys. For example,
            // [a, a] gives a set of size 1 against a list of 2, so it is rejected.
            boolean validRestored = restored != null
                    && new HashSet<>(restored).size() == restored.size()
                    && ShortcutStore.allKeys.containsAll(restored);
            if (validRestored) restored = new ArrayList<>(
                    ShortcutStore.ensureDesktopSettings(restored));
            boolean hasEdit = saved.getBoolean("quick-retention")
                    || saved.getBoolean("quick-pending")
                    || !saved.getString("quick-moving", "").isEmpty()
                    || !saved.getString("quick-replace", "").isEmpty()
                    || !saved.getString("quick-after", "").isEmpty();
            if (validRestored && hasEdit) {
                // If a save was pending and the loaded list already equals the draft, the save
                // took effect and only the save focus is kept.
                if (saved.getBoolean("quick-pending")
                        && loaded.equals(restored)) {
                    p.defaultFocus = p.saveFocusKey;
                } else {
                    p.retained = saved.getBoolean("quick-retention");
                    order.clear();
                    order.addAll(restored);
                    p.movingKey = saved.getString("quick-moving", "");
                    p.replaceKey = saved.getString("quick-replace", "");
                    p.afterKey = saved.getString("quick-after", "");
                    if (saved.getBoolean("quick-pending")
                            || saved.getLong("quick-revision", -1L) != revision) {
                        p.pendingOrder = new ArrayList<>(restored);
                        p.retried = saved.getLong("quick-revision", -1L)
                                != revision;
                        p.error = p.retried
                                ? "实际配置已变化，草稿已保留。请重新读取后再编辑。"
                                : "本次修改尚未确认保存，可重试保存或重新读取。";
                    }
                }
            }
        }
        if (!order.contains(p.focusKey)) {
            p.focusKey = order.isEmpty() ? "" : order.get(0);
        }
        // scrollY is read before rebuildViews and written back after, so the posted scroll uses
        // the pre-rebuild position.
        int y = p.scrollY;
        p.rebuildViews();
        p.scrollY = y;
        p.scrollView.post(new ActionTask(y, 13, p));
        if (p.resumed && (focusContent || p.order.isEmpty())) {
            p.requestFocus(p.defaultFocus.isEmpty()
                    ? p.defaultFocusKey() : p.defaultFocus, true);
        }
        p.refreshIfChanged();
    }
}
