package home.quiet.tv;

import app.core.ScreenOffReceiver;

import app.ui.ImpressionTracker;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;

/**
 * Every path that can change the window or the guard's settings resets the guard: window-state
 * events, interrupt, matching preference changes, unbind and destroy.
 */
public final class LegacyWindowHomeGuardService extends AccessibilityService
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final ImpressionTracker guard = new ImpressionTracker();

    public LegacyWindowHomeGuardService() {
        new ScreenOffReceiver(18, this);
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        refreshGuard();
        return super.onUnbind(intent);
    }

    public void refreshGuard() {
        guard.reset();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        // Only window-state changes reset the guard; every other event type leaves it as is.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }
        guard.reset();
    }

    @Override
    public void onInterrupt() {
        guard.reset();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null key comes from clearing the whole preferences file, so it resets the guard too.
        if (key == null || "mode".equals(key) || key.startsWith("windowGuard")) {
            guard.reset();
        }
    }

    @Override
    public void onDestroy() {
        refreshGuard();
        super.onDestroy();
    }

}
