/*
 * Logs structured readbacks of the home-launcher and guard state so configuration changes can be
 * traced. start creates one observer per process. register then hooks guard preference changes,
 * two accessibility settings and package change broadcasts, using listener objects bound to that
 * observer. observe writes log lines only when the readback text differs from the last one.
 * beginOperation and logOperationResult tag an explicit maintenance action's begin and result
 * lines with one operation ID. The class also holds static hashed value noise, and a no-argument
 * constructor that stores noise curves in the same untyped fields.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.core.ScreenOffReceiver;

import compat.IconLoader;

import home.quiet.tv.QuietApplication;

import java.util.Arrays;

/** Best-effort structured readbacks for device guard/launcher state transitions. */
public final class GuardStateObserver {

    /**
     * Once this is set, later start calls return at once. If register throws after construction,
     * the instance stays set and start never retries.
     */
    public static GuardStateObserver instance;

    /**
     * These fields are typed Object so the no-argument constructor can store curves in them; the
     * application constructor stores a Context, Handler, preferences and listener, which register
     * casts back.
     */
    public final Object context;
    public final Object handler;
    public final Object prefs;
    public Object lastObserved;
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly, and an
     * unreferenced listener could be collected.
     */
    public final Object prefsListener;

    public GuardStateObserver(QuietApplication app) {
        handler = new Handler(Looper.getMainLooper());
        lastObserved = "unknown";
        prefsListener = new PrefsChangeListener(4, this);
        context = app.getApplicationContext();
        prefs = new HomeGuardController(app, false, 1).prefs;
    }

    public static synchronized void start(QuietApplication app) {
        if (instance != null) return;
        try {
            instance = new GuardStateObserver(app);
            instance.register();
        } catch (RuntimeException error) {
            DiagnosticLog2.logInfo("system.configuration.result",
                "status=observer_unavailable type=" + error.getClass().getSimpleName());
        }
    }

    public static String beginOperation(Context context, String action) {
        // The ID is returned so the caller can pass it to logOperationResult and the two lines can
        // be joined.
        String id = OperationTrace.makeAttemptId(System.currentTimeMillis());
        DiagnosticLog2.logInfo("system.operation.begin", "operation=" + id
            + " source=computer_maintenance action=" + action + " " + readback(context));
        return id;
    }

    public static void logOperationResult(Context context, String id, String action, int status) {
        DiagnosticLog2.logInfo("system.operation.result", "operation=" + id
            + " source=computer_maintenance action=" + action + " callbackResult=" + status
            + " readback=observed " + readback(context));
    }

    public static boolean isKnownAction(String action) {
        // Matching is exact and case-sensitive against these thirteen names; null gives false.
        return Arrays.asList(
            "pause", "finish_restore", "proxy_prepare", "proxy_finish", "proxy_repair",
            "takeover_preference", "takeover_finish", "adb_guard_configure",
            "window_guard_configure", "boot_home_reconcile", "rules_set",
            "takeover_record", "management_config"
        ).contains(action);
    }

    /** Smoothstep interpolation between hashed values at whole multiples of {@code period}. */
    public static double smoothNoise(int seed, double position, double period) {
        // For position 7.5 and period 2: scaled is 3.75, cell is 3 and fraction is 0.75. Floor
        // keeps fraction in [0, 1) for negative positions as well, so -0.5 gives cell -1 and
        // fraction 0.5.
        double scaled = position / period;
        int cell = (int) Math.floor(scaled);
        double fraction = scaled - cell;
        double start = hashNoise(seed, cell);
        // The weight 3f² − 2f³ runs from 0 to 1 with zero slope at both ends. At f = 0.75 it is
        // 0.84375, so the result lies that fraction of the way from this cell's hash to the next
        // one.
        return (hashNoise(seed, cell + 1) - start) * ((3.0 - fraction * 2.0) * (fraction * fraction)) + start;
    }

    /** Hashes seed and index to a value in [0, 1). */
    public static double hashNoise(int seed, int index) {
        int hash = seed ^ index * -1640531535;
        int mixed = (hash ^ hash >>> 16) * -2048144789;
        int scrambled = (mixed ^ mixed >>> 13) * -1028477387;
        // Masking reads the int as unsigned (0 to 2^32 − 1), and dividing by 2^32 keeps the result
        // below 1.
        return ((scrambled ^ scrambled >>> 16) & 0xffffffffL) / 4.294967296E09;
    }

    public void register() {
        ((SharedPreferences) prefs).registerOnSharedPreferenceChangeListener((PrefsChangeListener) prefsListener);
        // observe always logs this reason, so every process start records a baseline even when
        // nothing has changed.
        observe("process_start");
        SettingsObserver secureObserver = new SettingsObserver(this, (Handler) handler, 2);
        Context appContext = (Context) context;
        ContentResolver resolver = appContext.getContentResolver();
        // One observer serves both accessibility URIs; false means only the exact URI triggers it,
        // not its descendants.
        resolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), false, secureObserver
        );
        resolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.ACCESSIBILITY_ENABLED), false, secureObserver
        );
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry package: data URIs, and a filter with no data scheme would not
        // match them.
        filter.addDataScheme("package");
        IconLoader.registerReceiver(appContext, new ScreenOffReceiver(23, this), filter, 4);
    }

    public synchronized void observe(String reason) {
        String current = readback((Context) context);
        // Unchanged readbacks are dropped, except for process_start, so repeated callbacks for the
        // same state add no log lines.
        if (current.equals(lastObserved) && !reason.equals("process_start")) return;
        String id = OperationTrace.makeAttemptId(System.currentTimeMillis());
        DiagnosticLog2.logInfo(
            "system.configuration.begin",
            "operation=" + id + " source=observer reason=" + reason + " before=last_observed " + lastObserved
        );
        DiagnosticLog2.logInfo(
            "system.configuration.result",
            "operation=" + id + " source=observer reason=" + reason + " readback=observed " + current
        );
        lastObserved = current;
    }

    public static String readback(Context c) {
        try {
            HomeGuardController guard = new HomeGuardController(c, false, 1);
            SharedPreferences p = guard.prefs;
            DefaultHomeState home = new DesktopBackupManager(c, 6).inspectHome();
            String pending = home.pendingComponent;
            String original = home.label;
            ComponentName originalComponent = ComponentName.unflattenFromString(original);
            String originalSetting = "unknown";
            String originalAppEnabled = "unknown";
            if (originalComponent != null) {
                try {
                    originalSetting = Integer.toString(
                        c.getPackageManager().getApplicationEnabledSetting(
                            originalComponent.getPackageName()
                        )
                    );
                    originalAppEnabled = Boolean.toString(
                        c.getPackageManager().getApplicationInfo(
                            originalComponent.getPackageName(),
                            PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS
                        ).enabled
                    );
                } catch (PackageManager.NameNotFoundException | IllegalArgumentException ignored) {
                    // A failure in either lookup reports not_installed; if the first lookup fails,
                    // originalEnabled stays unknown.
                    originalSetting = "not_installed";
                }
            }
            String mode = "AUTO";
            // Only an exact stored OFF prints as OFF; a missing or any other value prints as AUTO.
            if ("OFF".equals(p.getString("mode", mode))) {
                mode = "OFF";
            }
            // The user number is the UID divided by Android's per-user range of 100000, so UID
            // 1010123 logs user 10.
            return "readbackSource=package_manager_and_preferences"
                + " homeKnown=" + home.enabled
                + " home=" + safeComponent(pending)
                + " original=" + safeComponent(original)
                + " originalEnabledSetting=" + originalSetting
                + " originalEnabled=" + originalAppEnabled
                + " guardMode=" + mode
                + " configured=" + p.getBoolean("configured", false)
                + " observeHome=" + p.getBoolean("observeHome", true)
                + " directHomeKeys=" + p.getBoolean("directHomeKeys", false)
                + " accessibilityEnabled=" + Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, -1)
                + " ownServiceEnabled=" + guard.isAccessibilityServiceEnabled()
                + " user=" + (android.os.Process.myUid() / 100_000);
        } catch (Exception error) {
            // Any exception collapses the whole readback to its exception type instead of
            // producing a partial line.
            return "readback=unknown type=" + error.getClass().getSimpleName();
        }
    }
    private static String safeComponent(String value) {
        // Only package/class pairs made of letters, digits, underscores, dots and dollar signs
        // pass. A null or spaced value therefore cannot split the space-separated key=value line:
        // a.b/.Main passes, while a.b alone logs unknown.
        return value != null && value.matches("[A-Za-z0-9_.$]+/[A-Za-z0-9_.$]+") ? value : "unknown";
    }

    /** Uses the same fields for four noise layers and three hashed offsets. */
    public GuardStateObserver() {
        context = new CumulativeCurve(74588, 0.13, 0.36, 47.0);
        handler = new CumulativeCurve(74000, 0.014, 1.5, 67.0);
        prefs = new CumulativeCurve(73902, 0.0035, 0.65, 113.0);
        lastObserved = new CumulativeCurve(73786, 0.0027, 0.6, 137.0);
        // Each offset is hashNoise(74719, n) for n = 20, 21 or 22, scaled by 64, so it lies in [0,
        // 64).
        prefsListener = new float[]{(float) (hashNoise(74719, 20) * 64.0), (float) (hashNoise(74719, 21) * 64.0),
            (float) (hashNoise(74719, 22) * 64.0)};
    }

}
