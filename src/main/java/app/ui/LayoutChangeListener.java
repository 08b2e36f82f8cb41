/*
 * Runs one of three layout reactions chosen by kind, and the kind decides what target and argument
 * are cast to. Kind 0 centres a button's label with equal side padding, kind 1 sets only left
 * padding, and any other kind treats target as a blur controller that is re-blurred when the
 * view's size changes.
 */
package app.ui;

import android.view.View;

/* Layout listener whose action is selected by kind. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;
    public final Object argument;
    public LayoutChangeListener(Object target, Object argument, int kind) {
        this.kind = kind; this.target = target; this.argument = argument;
    }
    @Override
    public final void onLayoutChange(View view,int left,int top,int right,int bottom,
            int oldLeft,int oldTop,int oldRight,int oldBottom) {
        if (kind == 0) {
            AlphaFadeView button = (AlphaFadeView) target;
            DeviceRules rules = (DeviceRules) argument;
            // Say the view is 300 px wide, the text measures 100 px and the two dp terms give 24
            // and 12, then (300-100-36)/2 = 82; text too wide for the view clamps to 0.
            int padding = Math.max(0, Math.round((right - left -
                    button.getPaint().measureText(button.getText().toString()) -
                    rules.dp(24.0F) - rules.dp(12.48F)) / 2f));
            // Padding is reset only when it changed, so an unchanged layout does not trigger
            // another layout pass.
            if (button.getPaddingLeft() != padding) {
                button.setPadding(padding, 0, padding, 0);
            }
        } else if (kind == 1) {
            AlphaFadeView button = (AlphaFadeView) target;
            DeviceRules rules = (DeviceRules) argument;
            // Integer division truncates, so a width of 101 with a 24 px term gives 38.
            int horizontal = (right - left - rules.dp(24.0F)) / 2;
            button.setPadding(horizontal, 0, 0, 0);
        } else {
            BlurController blur = (BlurController) target;
            ScaledFrameLayout root = (ScaledFrameLayout) argument;
            // Moves that keep the same size are ignored; only a width or height change bumps the
            // counter and schedules a new blur.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                blur.generation++;
                if (!blur.isBitmapBackend()) {
                    BlurUtil.applyBlur(root, blur.blurRadius);
                }
                blur.scheduleBlur();
            }
        }
    }
}
