/*
 * Popup dismiss handler whose kind decides the host type and what the anchor object holds.
 */
package app.ui;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final int kind;
    public final Listener2 host;
    public final Object anchor;

    public PopupDismissListener(Listener2 host, Object anchor, int kind) {
        this.kind = kind;
        this.host = host;
        this.anchor = anchor;
    }

    @Override
    public final void onDismiss() {
        switch (kind) {
            // Kind 0 expects a HostActivity host and a View anchor: it forgets the menu popup and
            // returns focus to the anchor.
            case 0:
                HostActivity activity = (HostActivity) host;
                View anchorView = (View) anchor;
                activity.menuPopup = null;
                anchorView.requestFocus();
                return;
            // Other kinds expect a WallpaperScreen and the dismissed PopupWindow; popup is cleared
            // only if it is still this window, so a newer popup stays, and a follow-up task is
            // posted on the rotate button.
            default:
                WallpaperScreen screen = (WallpaperScreen) host;
                PopupWindow popupWindow = (PopupWindow) anchor;
                if (screen.popup == popupWindow) {
                    screen.popup = null;
                }
                screen.rotateButton.post(new PostTask2(screen, 20));
                return;
        }
    }
}
