/*
 * Reads the holder's state when accept2 runs, not when the forwarder is built, and applies it to a
 * PlayerControls target.
 */
package app.action;

import app.core.ResultCallback;
import app.player.PlayerControls;

// 转发 holder 的状态到播放器目标。
public final class ValueForwarder implements ResultCallback {
    public final PlayerEngine holder;

    public ValueForwarder(PlayerEngine holder) {
        this.holder = holder;
    }

    @Override
    public void accept2(Object target) {
        ((PlayerControls) target).applyState(holder.state);
    }
}
