/*
 * Watches key events as an accessibility service but acts only on the Home key, and never consumes
 * it, since every path returns false. On a Home key-down it records the press's down time in
 * keyTracker.bits and resets the SyncTimes press times when a new press starts. On the matching
 * key-up it clears the recorded time. Both steps are logged. On connect it clears the key-event
 * filter flag. Unbind, interrupt and destroy each reset the press times, and the static instance
 * is cleared only if it still points to this service.
 */
package home.quiet.tv;

import app.ui.DiagnosticLog2;
import app.ui.PackageCatalog;
import app.ui.SyncTimes;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;

public final class LegacyHomeKeyService extends AccessibilityService {
    /**
     * Set in onServiceConnected. Unbind and destroy clear it only if it still refers to this
     * object, so a newer instance is never cleared by an old one.
     */
    public static volatile LegacyHomeKeyService instance;
    /**
     * bits holds the down time of the Home press being tracked, with -1 meaning none. target is
     * the SyncTimes whose times are reset.
     */
    public final PackageCatalog keyTracker = new PackageCatalog(2, -1L, new SyncTimes());

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public final boolean onKeyEvent(KeyEvent event) {
        // Every other key passes straight through.
        if (event.getKeyCode() != KeyEvent.KEYCODE_HOME) {
            return false;
        }
        logDeviceInfo();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            long downTime = event.getDownTime();
            int repeatCount = event.getRepeatCount();
            SyncTimes times = (SyncTimes) keyTracker.target;
            // A new press clears the recorded press times.
            if (keyTracker.bits != downTime && repeatCount == 0) {
                keyTracker.bits = downTime;
                times.lastUpdate = -1L;
                times.lastAttempt = -1L;
            }
            // Logs only the first down event of a press, not auto-repeats.
            if (event.getRepeatCount() == 0) {
                DiagnosticLog2.logInfo(
                        "legacy_home_key.down",
                        "scanCode=" + event.getScanCode()
                                + " downTime=" + event.getDownTime()
                                + " consumed=false");
            }
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            long downTime = event.getDownTime();
            event.getEventTime();
            event.isCanceled();
            ViewConfiguration.getLongPressTimeout();
            ViewConfiguration.getDoubleTapTimeout();
            // Clears the tracked press only when this key-up belongs to it, by matching down
            // times.
            if (keyTracker.bits == downTime) {
                keyTracker.bits = -1L;
            }
            DiagnosticLog2.logInfo(
                    "legacy_home_key.up",
                    "downTime=" + event.getDownTime()
                            + " action=-1"
                            + " eligible=false");
            return false;
        }
        return false;
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            logDeviceInfo();
            // Clears the filter-key-events flag and writes the info back, which turns off the
            // platform's delivery of key events to onKeyEvent.
            info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
            setServiceInfo(info);
        }
        DiagnosticLog2.logInfo(
                "legacy_home_key.service",
                "connected=true filterRequested=false"
                        + " physicalHomeVerified=false");
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        SyncTimes times = (SyncTimes) keyTracker.target;
        times.lastUpdate = -1L;
        times.lastAttempt = -1L;
        if (instance == this) {
            instance = null;
        }
        return super.onUnbind(intent);
    }

    @Override
    public final void onInterrupt() {
        SyncTimes times = (SyncTimes) keyTracker.target;
        times.lastUpdate = -1L;
        times.lastAttempt = -1L;
        DiagnosticLog2.logInfo(
                "legacy_home_key.service", "interrupted=true");
    }

    @Override
    public final void onDestroy() {
        SyncTimes times = (SyncTimes) keyTracker.target;
        times.lastUpdate = -1L;
        times.lastAttempt = -1L;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Acts only when the component is explicitly enabled. It resets the component to its default
     * manifest state without killing the app, and logs a SecurityException instead of throwing it.
     */
    public static void disableComponent(ContextWrapper context) {
        ComponentName name =
                new ComponentName(context, LegacyHomeKeyService.class);
        PackageManager packageManager =
                context.getPackageManager();
        int state = packageManager.getComponentEnabledSetting(name);
        logDeviceInfo();
        if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return;
        }
        logDeviceInfo();
        try {
            logDeviceInfo();
            packageManager.setComponentEnabledSetting(name,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP);
        } catch (SecurityException error) {
            DiagnosticLog2.logFailure(
                    "legacy_home_key.component", error);
        }
    }

    public static void logDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String hardware = Build.HARDWARE;
    }
}
