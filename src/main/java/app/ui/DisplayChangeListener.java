/*
 * Watches DisplayManager callbacks for a single display and runs the ControllerTask each time the
 * display with the stored id changes. Additions, removals and changes to other displays are
 * ignored.
 */
package app.ui;

import android.hardware.display.DisplayManager;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final int displayId;
    public final ControllerTask callback;

    public DisplayChangeListener(int displayId, ControllerTask callback) {
        this.displayId = displayId;
        this.callback = callback;
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        if (displayId == this.displayId) {
            callback.run();
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }
}
