/*
 * When the popup is dismissed, posts a HomeStartupTask with mode 1 to the host activity's main
 * handler rather than running it inline.
 */
package app.ui;

import android.widget.PopupWindow;

public final class DismissForwarder implements PopupWindow.OnDismissListener {
    public final InputSwitchController host;

    public DismissForwarder(InputSwitchController host) {
        this.host = host;
    }

    @Override
    public final void onDismiss() {
        host.activity.mainHandler.post(new HomeStartupTask(host, 1));
    }
}
