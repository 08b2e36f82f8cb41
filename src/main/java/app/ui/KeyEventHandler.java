/*
 * Decides whether the home screen handles a key. Kind 0 lets the screensaver controller consume
 * the key first, then dispatches it through KeyTracker with a kind-1 handler that calls
 * HomeActivity.handleKeyEvent.
 */
package app.ui;

import android.view.KeyEvent;

import home.quiet.tv.HomeActivity;

public final class KeyEventHandler implements ConditionTask {
    public final KeyEvent event;

    public final HomeActivity activity;
	public final int kind;
	public KeyEventHandler(HomeActivity homeActivity, KeyEvent keyEvent, int kind) {
		this.kind = kind;
        activity = homeActivity;
        event = keyEvent;
    }
    @Override
    public final boolean check() {
		switch (kind) { default:
		return HomeActivity.handleKeyEvent(activity, event);
		case 0:
		        boolean blocked = activity.inputBlocked;
        KeyEvent keyEvent = event;
        // While input is blocked the screensaver is skipped, but the key is still dispatched
        // below.
        if (!blocked) {
            ScreensaverController screensaverController = activity.remoteKeys;
            if (screensaverController != null) {
                if (screensaverController.onKey(keyEvent)) {
                    activity.clearPendingKeys();
                    activity.animateSelection(false);
                    return true;
                }
                // A key the screensaver did not consume still restarts its idle timer.
                activity.remoteKeys.restartIdleTimer();
            }
        }
        return KeyTracker.dispatch(activity.getWindow().getDecorView(), keyEvent, new app.ui.KeyEventHandler(activity, keyEvent, 1));
		}
    }
}
