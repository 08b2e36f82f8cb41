/*
 * Callback that, when applied to a `PlayerControls` target, sets its ratio to the float fixed at
 * construction.
 */
package app.action;

import app.core.ResultCallback;
import app.player.PlayerControls;

/**
 * Passes a fixed ratio to a {@link PlayerControls}.
 */
public final class FloatSetter implements ResultCallback {
    public final float value;

    public FloatSetter(float value) {
        this.value = value;
    }

    @Override
    public final void accept2(Object lambda2) {
        PlayerControls lambda2v2 = (PlayerControls) lambda2;
        lambda2v2.setRatio(value);
    }
}
