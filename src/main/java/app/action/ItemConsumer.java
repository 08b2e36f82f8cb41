/*
 * Carries one ItemHolder to a target whose type depends on the constructor used: the one-argument
 * form sets it on PlayerControls, and the Snapshot form closes it through SessionListener. The
 * snapshot itself is not kept.
 */
package app.action;

import app.core.ResultCallback;
import app.dispatch.SessionListener;
import app.dispatch.Snapshot;
import app.player.ItemHolder;
import app.player.PlayerControls;

// 将条目转发给播放器目标或会话监听器。
public final class ItemConsumer implements ResultCallback {
    public final int kind;
    public final ItemHolder item;

    public ItemConsumer(ItemHolder item) {
        kind = 0;
        this.item = item;
    }

    public ItemConsumer(Snapshot snapshot, ItemHolder item) {
       kind = 1;
        this.item = item;
    }

    @Override
    public final void accept2(Object target) {
        switch (kind) {
        case 0: ((PlayerControls) target).setItem(item); break;
        default: {
            ((SessionListener) target).onClose(item);
            int code = item.code;
            break;
        }
        }
    }
}
