package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import app.ui.ChildModeRule;
import app.ui.ChildModeStore;
import app.ui.DesktopBackupManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The timer service sees a limited app come to the front with no time left and blocks it. */
@RunWith(RobolectricTestRunner.class)
public class ChildUsageServiceTest {
    static final String APP = "com.example.cartoons";

    /** Installs a launchable app and gives it a one-minute rule that is already used up. */
    static void limitUsedUp(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        ChildModeRule rule = new ChildModeRule();
        rule.mode = 1;
        rule.limitMillis = 60_000L;
        rule.usedMillis = 60_000L;
        new ChildModeStore(app, 1).saveRule(APP, rule);
    }

    @Test
    public void anAppOverItsLimitIsBlocked() {
        Application app = RuntimeEnvironment.getApplication();
        DesktopBackupManager.learningInstance = null;
        limitUsedUp(app);
        ChildUsageService service = Robolectric.buildService(ChildUsageService.class).create().get();
        service.onServiceConnected();
        // The emulated clock starts near zero; a block page opens at most once per 1.5 s of uptime.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(APP);
        event.setEventTime(SystemClock.uptimeMillis());
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing was opened over the app", started);
        assertEquals(ChildBlockActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(APP, started.getStringExtra("package"));
        assertEquals(APP, service.blockedPackage);
    }
}
