package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The legacy guards: the HOME key service only logs the key, the window guard resets on window
 * changes, the ADB guard (started by its boot receiver) does its one pass in onStartCommand and
 * stops.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyServicesTest {
    @Test
    public void homeKeyIsNeverConsumed() {
        LegacyHomeKeyService service = Robolectric.setupService(LegacyHomeKeyService.class);
        service.onServiceConnected();
        long down = SystemClock.uptimeMillis();
        assertFalse(service.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME, 0)));
        assertFalse(service.onKeyEvent(new KeyEvent(down, down + 80, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 0)));
    }

    @Test
    public void windowChangeResetsTheWindowGuard() {
        LegacyWindowHomeGuardService service = Robolectric.setupService(LegacyWindowHomeGuardService.class);
        service.guard.lastKey = "com.example.launcher/com.example.launcher.Launcher";
        service.guard.reported = true;
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
        assertTrue(service.guard.reported);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertEquals("", service.guard.lastKey);
        assertFalse(service.guard.reported);
    }

    @Test
    public void adbGuardRunsOnceAndStops() {
        // The boot broadcast starts the service.
        new LegacyAdbHomeGuardReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<LegacyAdbHomeGuardService> controller = Robolectric.buildService(LegacyAdbHomeGuardService.class, start);
        LegacyAdbHomeGuardService service = controller.create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertEquals("守护已停止", LegacyAdbHomeGuardService.statusMessage);
    }
}
