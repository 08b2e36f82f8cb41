/*
 * Wraps one int for two uses: as a Mapper it returns that value whatever the input, and as a
 * ResultCallback it sends the value to a target chosen by kind.
 */
package app.action;

import app.core.ResultCallback;
import app.dispatch.SessionListener;
import app.dispatch.Snapshot;
import app.function.Mapper;
import app.player.ArgHolder;
import app.player.PlayerControls;

// 单整数目标动作。
public final class IntArgAction implements ResultCallback, Mapper {
    public final int kind;
    public final int value;

    public IntArgAction(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Object apply(Object input) {
        // The value is returned boxed as an Integer.
        return value;
    }

    @Override
    public void accept2(Object target) {
        switch (kind) {
        case 0: ((PlayerControls) target).setVolume(value); break;
        // Every kind other than 0, including 2 from the four-argument constructor, goes to onCode.
        default: ((SessionListener) target).onCode(value); break;
        }
    }

    public IntArgAction(Snapshot snapshot, int value, ArgHolder oldHolder, ArgHolder newHolder) {
        kind = 2;
        this.value = value;
    }

}
