/*
 * Scales a view to full size when it gains focus and back to a smaller scale when it loses focus,
 * recording the focused key on the QuickControlsPage.
 */
package app.ui;

import android.view.View;

import app.ui.TagKeys;

public final class FocusScaleListener2 implements View.OnFocusChangeListener {

    public final QuickControlsPage row;

    public final String key;

    public final float unfocusedScale;

    public FocusScaleListener2(QuickControlsPage row, String key, float unfocusedScale) {
        this.row = row;
        this.key = key;
        this.unfocusedScale = unfocusedScale;
    }

    @Override
    public final void onFocusChange(View view, boolean focus) {
        if (focus) {
            // On focus gain, the key with the managed- prefix becomes the row's default focus, and
            // the bare key goes to setFocusKey.
            String focusKey = TagKeys.concat("managed-", this.key);
            row.defaultFocus = focusKey;
            String key = this.key;
            row.setFocusKey(key);
        }
        float scale;
        if (focus)
            scale = 1.0F;
        else
            scale = this.unfocusedScale;
        // Cancel stops any scale still running, so the new animation starts from the current
        // value.
        view.animate().cancel();
        boolean animationsDisabled = QuietTvUtils.animationsDisabled();
        long duration;
        if (animationsDisabled)
            duration = 0L;
        else
            duration = 160L;
        view.animate().scaleX(scale).scaleY(scale).setDuration(duration).start();
        // The scroll tracker is notified on every focus change, whether gained or lost.
        row.scrollTracker.onEvent();
    }
}
