/*
 * Focus listener for a quick-control button. While the button is focused it is scaled up slightly,
 * and the host page records it as the default focus and the current focus key and shows its label.
 * Losing focus hides the label.
 */
package app.ui;

import android.view.View;

// 快捷控制按钮的焦点缩放监听器，获得焦点时同时更新当前操作提示。
public final class FocusScaleListener3 implements View.OnFocusChangeListener {
    public final QuickControlsPage host;
    public final String action;
    public final String value;

    public FocusScaleListener3(QuickControlsPage host, String action, String value) {
        this.host = host;
        this.action = action;
        this.value = value;
    }

    @Override public void onFocusChange(android.view.View target, boolean hasFocus) {
        // Cancelling first makes a rapid focus change start from the current scale instead of
        // waiting behind the previous animation.
        target.animate().cancel();
        float scale = hasFocus && !QuietTvUtils.animationsDisabled() ? 1.02F : 1F;
        target.animate().scaleX(scale).scaleY(scale)
                .setDuration(QuietTvUtils.animationsDisabled() ? 0L : 160L).start();
        if (hasFocus) {
            // The key has the form action-<action>-<value>; for example, action speed with value 2
            // gives action-speed-2.
            host.defaultFocus = "action-" + action + '-' + value;
            host.setFocusKey(action);
            host.scrollTracker.showFor(target, QuickControlsPage.actionLabel(value));
        } else {
            host.scrollTracker.hide();
        }
    }
}
