package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import app.ui.ChildModeRule;
import app.ui.ChildModeStore;
import app.ui.ChildRecordAction;
import app.ui.DesktopBackupManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The timer service times a limited app while it stays in front and blocks it when the limit runs
 * out; for an app with the timed quiz it opens the quiz when the watching interval runs out.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildUsageServiceTest {
    static final String APP = "com.example.cartoons";

    /** Installs the app with a TV launcher activity, which it returns. */
    static ComponentName installApp(Application app) {
        ComponentName main = new ComponentName(APP, APP + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        return main;
    }

    /** Installs the app and gives it a one-minute rule of which {@code usedMillis} are used. */
    static void oneMinuteRule(Application app, long usedMillis) {
        installApp(app);
        ChildModeRule rule = new ChildModeRule();
        rule.mode = 1;
        rule.limitMillis = 60_000L;
        rule.usedMillis = usedMillis;
        new ChildModeStore(app, 1).saveRule(APP, rule);
    }

    @Test
    public void anAppIsTimedAndBlockedWhenItsLimitRunsOut() {
        Application app = RuntimeEnvironment.getApplication();
        DesktopBackupManager.learningInstance = null;
        oneMinuteRule(app, 0L);
        ChildModeStore rules = new ChildModeStore(app, 1);
        ChildUsageService service = Robolectric.buildService(ChildUsageService.class).create().get();
        service.onServiceConnected();

        comesToFront(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(APP, service.currentPackage);
        assertNull("blocked with time left", shadowOf(app).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(60_000L, rules.getRule(APP).usedMillis);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing was opened over the app", started);
        assertEquals(ChildBlockActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(APP, started.getStringExtra("package"));
    }

    @Test
    public void theQuizOpensWhenTheWatchingIntervalRunsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChildUsageService service = startWithQuizApp(app);

        comesToFront(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(2));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("no quiz after the interval", started);
        assertEquals(ChildQuizActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(APP, started.getStringExtra("package"));
    }

    @Test
    public void theQuizPageCoversTheAppWhenTheStudyRecordCannotBeRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChildUsageService service = startWithQuizApp(app);
        comesToFront(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The child leaves for another window, the study record gets damaged, and the app returns.
        AccessibilityEvent other = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        other.setPackageName("com.example.other");
        other.setEventTime(SystemClock.uptimeMillis());
        service.onAccessibilityEvent(other);
        Files.write(new File(app.getFilesDir(), "child-learning.json").toPath(), "{".getBytes());
        comesToFront(service);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the app runs on uncovered", started);
        assertEquals(ChildQuizActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(APP, started.getStringExtra("package"));
        // The quiz page stays over the app and shows why.
        assertFalse(Robolectric.buildActivity(ChildQuizActivity.class, started).setup().get().isFinishing());
    }

    /** Installs the app with a study quiz set for it and starts the connected timer service. */
    static ChildUsageService startWithQuizApp(Application app) throws Exception {
        installApp(app);
        DesktopBackupManager.learningInstance = null;
        DesktopBackupManager.getInstance(app).updateLearning(new ChildRecordAction(APP, 1));
        ChildUsageService service = Robolectric.buildService(ChildUsageService.class).create().get();
        service.onServiceConnected();
        return service;
    }

    /** The system tells the timer service that the app's window came to the front. */
    static void comesToFront(ChildUsageService service) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(APP);
        event.setEventTime(SystemClock.uptimeMillis());
        service.onAccessibilityEvent(event);
    }
}
