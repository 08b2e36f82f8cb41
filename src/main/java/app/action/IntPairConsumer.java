/*
 * Holds two ints and passes them, in order, to setRange on a PlayerControls target; any other
 * target type fails the cast.
 */
package app.action;

import app.core.ResultCallback;
import app.player.PlayerControls;

// 双整数目标动作。
public final class IntPairConsumer implements ResultCallback {
    public final int firstValue;
    public final int secondValue;

    public IntPairConsumer(int firstValue, int secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void accept2(Object target) {
        ((PlayerControls) target).setRange(firstValue, secondValue);
    }
}
