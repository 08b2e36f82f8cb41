/*
 * Builds a plain-text diagnostic report and returns it as one string. The static buildReport
 * creates a collector and fills its report buffer section by section: device fields, display
 * checks, ADB state, home-guard, pairing, child-mode and component checks, then this app's exit
 * history. Each section is wrapped so that an exception adds a status line and collection moves on
 * to the next section. The appendLine, appendField, appendComponentInfo, appendResolveInfo and
 * appendGlobalSetting helpers are shared by this class and by the task objects that receive the
 * collector.
 */
package app.ui;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import app.core.StatusCodes;
import app.maintenance.ActionHandler;
import util.PackageNames;
import home.quiet.tv.LegacyHomeKeyService;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the context, package manager and report buffer that buildReport and the section tasks
 * write into; one instance serves one report.
 */
public final class DeviceReport {
    public final Context context;
    public final PackageManager packageManager;
    /**
     * Shared output buffer. Section tasks append to it directly or through the helpers, so the
     * report follows the order of the calls in buildReport.
     */
    public final StringBuilder report = new StringBuilder();

    public DeviceReport(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Fixed order sets the report layout. The integer passed to each HomeGuardDiagnostics or
     * DiagnosticReportTask selects which check it runs, so the numbers follow report order rather
     * than counting up. adbState and brokenFileReport come prepared by the caller and are inserted
     * as given.
     */
    public static String buildReport(Context context, String adbState, String brokenFileReport) {
        DeviceReport collector = new DeviceReport(context);
        collector.report.append("\n[" + "\u8bbe\u5907\u4e0e\u8f6f\u4ef6" + "]\n");
        // Device info runs outside runSection, so it gets its own catch. A failure partway keeps
        // the fields already written and adds one status line naming the exception class.
        try { appendDeviceInfo(collector); } catch (Exception exception) {
            collector.appendLine("\u91c7\u96c6\u72b6\u6001", "\u90e8\u5206\u4fe1\u606f\u65e0\u6cd5\u8bfb\u53d6\uff1a" + exception.getClass().getSimpleName());
        }
        collector.runSection("\u663e\u793a\u4e0e\u7ed8\u5236", new ActionHandler(collector, context, brokenFileReport));
        // Appended raw, so adbState skips appendLine's redaction and 160-character limit.
        collector.report.append("\n[ADB \u4e0e\u8c03\u8bd5\u63a5\u53e3]\n").append(adbState);
        collector.runSection("\u8c03\u8bd5\u8bbe\u7f6e\u5165\u53e3", new HomeGuardDiagnostics(collector, 8));
        collector.runSection("\u4fe1\u53f7\u6e90\u641c\u7d22\u4e0e\u914d\u5bf9", new DiagnosticReportTask(collector, context, 2));
        collector.runSection("\u7cfb\u7edf\u8bbe\u7f6e\u9875\u9762\u91c7\u96c6", new HomeGuardDiagnostics(collector, 9));
        collector.runSection("\u84dd\u7259\u914d\u5bf9\u4e0e\u8fde\u63a5", new DiagnosticReportTask(collector, context, 0));
        collector.report.append("\n[" + "\u7cfb\u7edf\u64cd\u4f5c\u5173\u8054" + "]\n");
        try {
            // The readback text is appended raw, then followed by a fixed explanatory note. Both
            // sit under a header written directly rather than through runSection.
            collector.report.append(GuardStateObserver.readback(context)).append("\n\u5386\u53f2system.operation\u8bb0\u5f55\u8c03\u7528\u524d\u540e\u5b9e\u9645\u8bfb\u56de\uff1bsystem.configuration\u662f\u8fdb\u7a0b\u89c2\u5bdf\u5230\u7684\u914d\u7f6e\u53d8\u5316\uff0cbefore=last_observed\u4e0d\u662f\u64cd\u4f5c\u524d\u77ac\u65f6\u503c\u3002\u7535\u8111\u76f4\u63a5\u6267\u884c\u7684\u5347\u7ea7\u3001HOME\u53ca\u5305\u64cd\u4f5c\u9700\u7ed3\u5408\u7535\u8111\u7aef\u65f6\u95f4\u7ebf\u3002\n");
        } catch (Exception exception) {
            collector.appendLine("\u91c7\u96c6\u72b6\u6001", "\u90e8\u5206\u4fe1\u606f\u65e0\u6cd5\u8bfb\u53d6\uff1a" + exception.getClass().getSimpleName());
        }
        collector.runSection("\u7cfb\u7edf\u9ed8\u8ba4\u684c\u9762", new HomeGuardDiagnostics(collector, 1));
        collector.runSection("\u539f\u684c\u9762\u8bb0\u5f55", new HomeGuardDiagnostics(collector, 2));
        collector.runSection("HOME \u5019\u9009\u4e0e\u72b6\u6001", new HomeGuardDiagnostics(collector, 3));
        collector.runSection("\u5382\u5546\u79c1\u6709\u542f\u52a8\u8def\u7531", new HomeGuardDiagnostics(collector, 0));
        collector.runSection("\u684c\u9762\u5b88\u62a4", new HomeGuardDiagnostics(collector, 4));
        collector.runSection("\u513f\u7ae5\u6a21\u5f0f\u8ba1\u65f6", new DiagnosticReportTask(collector, context, 1));
        collector.runSection("HOME \u4e0e\u8f93\u5165\u4e8b\u4ef6", new HomeGuardDiagnostics(collector, 5));
        // Runs between two sections and writes nothing to this report itself.
        LegacyHomeKeyService.logDeviceInfo();
        collector.runSection("\u5f00\u673a\u63a5\u6536\u7ec4\u4ef6", new HomeGuardDiagnostics(collector, 6));
        collector.runSection("\u5382\u5546\u540e\u53f0\u7ba1\u7406\u7ec4\u4ef6", new HomeGuardDiagnostics(collector, 7));
        collector.report.append("\n[" + "\u672c\u5e94\u7528\u8fdb\u7a0b\u9000\u51fa\u5386\u53f2" + "]\n");
        // Exit history also gets its own catch; a JSONException from building a record lands here.
        try { appendExitHistory(collector); } catch (Exception exception) {
            collector.appendLine("\u91c7\u96c6\u72b6\u6001", "\u90e8\u5206\u4fe1\u606f\u65e0\u6cd5\u8bfb\u53d6\uff1a" + exception.getClass().getSimpleName());
        }
        return collector.report.toString();
    }

    /**
     * Summarises ADB state for buildReport's adbState argument. The switch reads "adb_enabled"
     * with a default of -1, so only a stored value of 1 changes the text. A missing, zero or
     * unreadable value all keep the unconfirmed wording. A null AdbLink.current() means no in-app
     * link exists in this process; otherwise its state and handshake step are named through
     * StatusCodes.
     */
    public static String describeAdbState(Context context) {
        AdbLink link = AdbLink.current();
        String debugSwitch = "\u65e0\u6cd5\u786e\u8ba4";
        try {
            if (Settings.Global.getInt(context.getContentResolver(), "adb_enabled", -1) == 1) {
                debugSwitch = "\u5df2\u5f00\u542f";
            }
        } catch (SecurityException exception) {
            // An unreadable setting is reported as unconfirmed.
        }
        return new StringBuilder("\u7535\u8111 ADB \u8fde\u63a5\uff1a\u9700\u7531\u7535\u8111\u6838\u5bf9\n\u7cfb\u7edf\u8c03\u8bd5\u5f00\u5173\uff1a")
                .append(debugSwitch).append("\n\u5e94\u7528\u5185\u7ba1\u7406\u8fde\u63a5\uff1a")
                .append(link == null ? "\u672c\u8fdb\u7a0b\u5c1a\u672a\u5efa\u7acb"
                        : StatusCodes.getConnectionStateName(link.getState()) + "  \u539f\u56e0\u5206\u7c7b\uff1a"
                        + StatusCodes.getHandshakeStepName(((AdbSession) link.session).handshakeStep))
                .append("\n\u4fdd\u6301 ADB \u8c03\u8bd5\uff1a").append(AdbGuard.getStatusText(context)).append("\n").toString();
    }

    /**
     * Lists at most five recent exit records for this package as one JSON array.
     * getHistoricalProcessExitReasons exists only from API 30, so older systems get a status line
     * and return early. So does a missing ActivityManager.
     */
    public static void appendExitHistory(DeviceReport collector) throws org.json.JSONException {
        Context appContext = collector.context;
        if (Build.VERSION.SDK_INT < 30) {
            collector.appendLine("\u91c7\u96c6\u72b6\u6001", "\u5f53\u524d\u7cfb\u7edf\u65e0\u6807\u51c6\u8fdb\u7a0b\u9000\u51fa\u5386\u53f2\u63a5\u53e3\uff0c\u9700\u7ed3\u5408\u7535\u8111\u65e5\u5fd7");
            return;
        }

        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            collector.appendLine("\u91c7\u96c6\u72b6\u6001", "\u7cfb\u7edf\u672a\u63d0\u4f9b ActivityManager");
            return;
        }

        collector.appendLine("\u4f4e\u5185\u5b58\u9000\u51fa\u539f\u56e0\u652f\u6301", yesNo(ActivityManager.isLowMemoryKillReportSupported()));
        JSONArray records = new JSONArray();
        // pid 0 asks for records of any pid of this package, and 5 caps the count. An empty result
        // yields "[]".
        for (ApplicationExitInfo histExitInfo : manager.getHistoricalProcessExitReasons(appContext.getPackageName(), 0, 5)) {
            records.put(new JSONObject()
                    .put("timestampMs", histExitInfo.getTimestamp())
                    .put("pid", histExitInfo.getPid())
                    .put("reason", histExitInfo.getReason())
                    .put("status", histExitInfo.getStatus())
                    .put("importance", histExitInfo.getImportance()));
        }
        // The array goes straight into the buffer, so it is neither redacted nor shortened the way
        // appendLine values are.
        collector.report.append("\u9000\u51fa\u5386\u53f2 JSON\uff1a").append(records).append('\n');
        collector.appendLine("\u5224\u65ad\u8303\u56f4", "\u4ec5\u672c\u5e94\u7528\u6700\u8fd1\u6700\u591a5\u6761\u7cfb\u7edf\u5386\u53f2\uff1b\u7a7a\u5217\u8868\u4e0d\u8bc1\u660e\u672a\u9000\u51fa\u3002\u539f\u56e0\u7801\u548c\u4fe1\u53f7\u4e0d\u80fd\u5355\u72ec\u8ba4\u5b9a\u5382\u5546\u6e05\u7406\uff1b\u672a\u8bfb\u53d6\u5806\u6808\u3001\u63cf\u8ff0\u6216\u5176\u4ed6\u5e94\u7528\u5386\u53f2\uff0c\u9700\u6309\u65f6\u95f4\u5bf9\u9f50\u590d\u73b0\u3002");
    }

    /**
     * Writes each field twice: once as a text line and once into a JSON summary, which is then
     * appended as its own section. appendField normalises strings, so blank or "unknown" values
     * become JSON null.
     */
    public static void appendDeviceInfo(DeviceReport collector) throws org.json.JSONException {
        Context context = collector.context;
        JSONObject summary = new JSONObject()
                .put("schemaVersion", 1);
        collector.appendField(summary, "brand", "\u54c1\u724c", Build.BRAND);
        collector.appendField(summary, "manufacturer", "\u5236\u9020\u5546", Build.MANUFACTURER);
        collector.appendField(summary, "model", "\u578b\u53f7", Build.MODEL);
        collector.appendField(summary, "device", "\u8bbe\u5907\u4ee3\u53f7", Build.DEVICE);
        collector.appendField(summary, "product", "\u4ea7\u54c1\u4ee3\u53f7", Build.PRODUCT);
        collector.appendField(summary, "hardware", "\u786c\u4ef6\u5e73\u53f0", Build.HARDWARE);
        collector.appendField(summary, "board", "\u4e3b\u677f\u4ee3\u53f7", Build.BOARD);
        collector.appendField(summary, "androidVersion", "Android \u7248\u672c", Build.VERSION.RELEASE);
        collector.appendField(summary, "sdk", "Android API", Build.VERSION.SDK_INT);
        collector.appendField(summary, "display", "\u56fa\u4ef6\u663e\u793a\u7248\u672c", Build.DISPLAY);
        collector.appendField(summary, "buildId", "\u7cfb\u7edf\u6784\u5efa\u53f7", Build.ID);
        collector.appendField(summary, "incremental", "\u7cfb\u7edf\u589e\u91cf\u7248\u672c", Build.VERSION.INCREMENTAL);
        collector.appendField(summary, "fingerprint", "\u56fa\u4ef6\u6307\u7eb9", Build.FINGERPRINT);
        // SECURITY_PATCH exists only from API 23. Below that null is passed, which appendField
        // records as JSON null and as the unsupported-value text.
        collector.appendField(summary, "securityPatch", "\u5b89\u5168\u8865\u4e01\u65e5\u671f",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : null);
        JSONArray abis = new JSONArray();
        for (String abi : Build.SUPPORTED_ABIS) {
            // Uses the same cleanup as appendField: cut at 512 characters, control characters to
            // spaces, then trim. A null entry becomes "" here, because appendField does not clean
            // JSONArray values.
            String val = abi == null ? "" : abi.substring(0, Math.min(abi.length(), 512)).replaceAll("[\\p{Cntrl}]", " ").trim();
            abis.put(val);
        }
        collector.appendField(summary, "abis", "CPU \u67b6\u6784", abis);
        collector.appendField(summary, "appVersion", "Quiet TV \u7248\u672c", "2.0.6");
        collector.appendField(summary, "appBuild", "Quiet TV \u6784\u5efa\u53f7", 10103);
        collector.appendField(summary, "appPackage", "Quiet TV \u5305\u540d", context.getPackageName());
        collector.appendField(summary, "declaresHome", "\u5b89\u88c5\u5305\u58f0\u660e HOME", true);
        // Android user id from the process UID. Each user owns a block of 100000 UIDs, so UID
        // 1010123 gives user 10 and UID 10123 gives user 0.
        collector.appendField(summary, "androidUser", "\u5f53\u524d\u8fdb\u7a0b Android \u7528\u6237", android.os.Process.myUid() / 100_000);
        collector.appendField(summary, "targetSdk", "\u5b89\u88c5\u5305\u76ee\u6807 API", context.getApplicationInfo().targetSdkVersion);
        collector.appendField(summary, "compatibility", "\u517c\u5bb9\u6863\u4f4d",
                "com.coocaa.quiettv".equals(context.getPackageName()) ? "coocaa" : "standard");
        // minSdkVersion is read only on API 24 and up; older systems report null.
        collector.appendField(summary, "minSdk", "\u5b89\u88c5\u5305\u6700\u4f4e API",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getApplicationInfo().minSdkVersion : null);
        Context guardContext = context.getApplicationContext().getApplicationContext();
        guardContext.getPackageManager();
        // From API 24 the preferences come from device-protected storage, so this reads the
        // "home-guard" file in that storage rather than the credential-protected one. Whatever
        // writes this file must use the same storage and name, or these reads see defaults.
        Context storageContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? guardContext.createDeviceProtectedStorageContext() : guardContext;
        SharedPreferences guardState = storageContext.getSharedPreferences("home-guard", Context.MODE_PRIVATE);
        String bManuf = Build.MANUFACTURER, bBrand = Build.BRAND;
        boolean bXiaomi = ImpressionTracker.isXiaomiDevice();
        // Proxy mode counts as on when relaySource equals "PROXY" or a proxy pause is pending.
        // Missing keys default to "" and false, so it counts as off.
        boolean bProxyMode = "PROXY".equals(guardState.getString("relaySource", ""))
                || guardState.getBoolean("proxyPausePending", false);
        String proxyPackage = guardState.getString("proxyPackage", "");
        // In proxy mode a stored package is used only if it passes PackageNames.isProxyPackage, otherwise
        // the default. Outside proxy mode the stored value is ignored and the choice depends only
        // on isXiaomiDevice.
        proxyPackage = bProxyMode
                ? (PackageNames.isProxyPackage(proxyPackage) ? proxyPackage : "home.quiet.tv.proxy")
                : (bXiaomi ? "com.ts.launcher" : "home.quiet.tv.proxy");
        // Records only the package this logic selects; it does not check that the package is
        // installed.
        collector.appendField(summary, "homeProxyPackage", "HOME \u517c\u5bb9\u52a9\u624b\u5305\u540d", proxyPackage);
        collector.appendLine("\u8bbe\u5907\u4fe1\u606f\u8303\u56f4", "\u7cfb\u7edf Build \u5b57\u6bb5\uff1b\u672a\u8bfb\u53d6\u7528\u6237\u8bbe\u7f6e\u7684\u8bbe\u5907\u540d\u79f0\u3001\u5e8f\u5217\u53f7\u3001Android ID\u3001MAC \u6216\u8d26\u53f7\u3002\u5382\u5546\u754c\u9762\u7684\u5546\u54c1\u540d\u53ca HyperOS/MIUI \u540d\u79f0\u53ef\u80fd\u672a\u5305\u542b\u5728\u7cfb\u7edf\u7248\u672c\u5b57\u6bb5\u4e2d\uff0c\u7f3a\u5931\u503c\u4e3a null\uff0c\u4e0d\u80fd\u636e\u6b64\u63a8\u5b9a\u7248\u672c\u3002");
        collector.report.append("\n[\u8bbe\u5907\u7edf\u8ba1 JSON]\n").append(summary).append('\n');
    }

    /**
     * Describes one activity given as a flattened ComponentName, such as "pkg/.Cls". Text that
     * does not unflatten gives one status line. A package the manager cannot see, or a
     * SecurityException, gives a status line in place of the details. Lines written before the
     * exception remain.
     */
    public final void appendComponentInfo(String label, String flattenedComponent) {
        PackageManager packageManager = this.packageManager;
        appendLine(label + "\u7ec4\u4ef6", flattenedComponent);
        ComponentName component = ComponentName.unflattenFromString(flattenedComponent);
        if (component == null) {
            appendLine(label + "\u72b6\u6001", "\u8eab\u4efd\u672a\u8bb0\u5f55\u6216\u65e0\u6548");
            return;
        }
        try {
            // Activity and package info are fetched with the same flag value. A
            // NameNotFoundException from either call goes to the not-found branch.
            ActivityInfo activityInfo = packageManager.getActivityInfo(component, 8704);
            PackageInfo packageInfo = packageManager.getPackageInfo(component.getPackageName(), 8704);
            appendLine(label + "\u540d\u79f0", activityInfo.loadLabel(packageManager).toString());
            appendLine(label + "\u7248\u672c", packageInfo.versionName + "  \u6784\u5efa\u53f7 " + packageInfo.versionCode);
            boolean installed = QuietTvUtils.isInstalledForUser(activityInfo.applicationInfo);
            int appSetting = packageManager.getApplicationEnabledSetting(component.getPackageName());
            int componentSetting = packageManager.getComponentEnabledSetting(component);
            // A "default" setting (0) falls back to the manifest's enabled flag.
            boolean enabled = (appSetting == 0 ? activityInfo.applicationInfo.enabled : appSetting == 1)
                    && (componentSetting == 0 ? activityInfo.enabled : componentSetting == 1);
            appendLine(label + "\u72b6\u6001", installed
                    ? enabled ? "\u5df2\u5b89\u88c5\uff0c\u5df2\u542f\u7528" : "\u5df2\u5b89\u88c5\uff0c\u5df2\u7981\u7528"
                    : "\u5f53\u524d\u7528\u6237\u672a\u5b89\u88c5");
            // Bit 1 of ApplicationInfo.flags is FLAG_SYSTEM.
            appendLine(label + "\u7cfb\u7edf\u5e94\u7528", yesNo((activityInfo.applicationInfo.flags & 1) != 0));
            appendLine(label + "\u5bfc\u51fa", yesNo(activityInfo.exported));
            String requiredPermission = activityInfo.permission;
            appendLine(label + "\u7ec4\u4ef6\u6240\u9700\u6743\u9650", requiredPermission == null ? "\u65e0" : requiredPermission);
            String heldPermission = activityInfo.permission;
            appendLine(label + "\u672c\u5e94\u7528\u5177\u5907\u7ec4\u4ef6\u6743\u9650", yesNo(heldPermission == null
                    || packageManager.checkPermission(heldPermission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED));
            // Raw setting values are printed so values the status line folds together, such as 2
            // and 3, can still be told apart.
            appendLine(label + "\u5e94\u7528\u542f\u7528\u8bbe\u7f6e\u539f\u503c", Integer.toString(appSetting));
            appendLine(label + "\u7ec4\u4ef6\u542f\u7528\u8bbe\u7f6e\u539f\u503c", Integer.toString(componentSetting));
            appendLine(label + " ApplicationInfo.enabled", yesNo(activityInfo.applicationInfo.enabled));
            appendLine(label + " ActivityInfo.enabled", yesNo(activityInfo.enabled));
            String targetActivity = activityInfo.targetActivity;
            appendLine(label + "\u522b\u540d\u76ee\u6807", targetActivity == null ? "\u975e\u522b\u540d" : targetActivity);
        } catch (PackageManager.NameNotFoundException exception) {
            appendLine(label + "\u72b6\u6001", "\u5f53\u524d\u5305\u7ba1\u7406\u5668\u672a\u627e\u5230\uff0c\u5378\u8f7d\u6216\u4e0d\u53ef\u89c1\u539f\u56e0\u672a\u786e\u8ba4");
        } catch (SecurityException exception) {
            appendLine(label + "\u72b6\u6001", "\u65e0\u6cd5\u8bfb\u53d6\uff1a\u6743\u9650\u53d7\u9650");
        }
    }

    /**
     * Writes the section header before running the task, so a failing task leaves the header, any
     * lines it already wrote, and one status line naming the exception class. Later sections still
     * run.
     */
    public final void runSection(String title, ThrowingTask task) {
        report.append('\n' + "[" + title + "]"+ '\n');
        try { task.runChecked();
        } catch (Exception exception) {
            appendLine("\u91c7\u96c6\u72b6\u6001", "\u90e8\u5206\u4fe1\u606f\u65e0\u6cd5\u8bfb\u53d6\uff1a" + exception.getClass().getSimpleName());
        }
    }

    /**
     * Reads an integer global setting with a default of -1. Only 1 is reported as observed on. Any
     * other value, including -1 for a missing key, is reported as unconfirmed along with the raw
     * number, rather than as off.
     */
    public final void appendGlobalSetting(String label, String key) {
        try {
            int raw = Settings.Global.getInt(context.getContentResolver(), key, -1);
            appendLine(label, raw == 1
                    ? "\u5df2\u89c2\u6d4b\u5230\u5f00\u542f\uff08\u7cfb\u7edf\u8fd4\u56de 1\uff09"
                    : "\u65e0\u6cd5\u786e\u8ba4\uff08\u7cfb\u7edf\u8fd4\u56de " + raw + "\uff0c\u53ef\u80fd\u88ab\u56fa\u4ef6\u9690\u85cf\uff0c\u4e0d\u80fd\u636e\u6b64\u5224\u5b9a\u5173\u95ed\uff09");
        } catch (SecurityException exception) {
            appendLine(label, "\u65e0\u6cd5\u8bfb\u53d6\uff1a\u6743\u9650\u53d7\u9650");
        }
    }

    /**
     * Redaction runs before the length cut, so redaction output counts toward the 160 characters.
     * A 200-character clean value becomes 160 characters plus one ellipsis. An empty result prints
     * the fixed placeholder, never an empty value.
     */
    public final void appendLine(String label, String value) {
        String clean = DiagnosticLog.redact(value);
        if (clean.length() > 160) clean = clean.substring(0, 160) + '\u2026';
        report.append(label).append('\uff1a')
                .append(clean.isEmpty() ? "\u672a\u8bb0\u5f55\u6216\u672a\u68c0\u6d4b\u5230" : clean).append('\n');
    }

    /**
     * Strings are cut to 512 characters, control characters become spaces, and the text is
     * trimmed. Empty text or "unknown" in any letter case then becomes null. Other types pass
     * unchanged and print through their toString. Null is stored as JSONObject.NULL and printed as
     * the placeholder text. Unlike appendLine, nothing here is redacted.
     */
    public final void appendField(JSONObject target, String key, String label, Object value)
            throws org.json.JSONException {
        Object sanitized = value;
        if (value instanceof String) {
            String text = (String) value;
            text = text.substring(0, Math.min(text.length(), 512))
                    .replaceAll("[\\p{Cntrl}]", " ").trim();
            sanitized = text.isEmpty() || "unknown".equalsIgnoreCase(text) ? null : text;
        }
        Object stored = sanitized;
        target.put(key, stored == null ? JSONObject.NULL : stored);
        report.append(label).append("\uff1a")
                .append(stored == null ? "\u672a\u63d0\u4f9b\u6216\u5f53\u524d\u7cfb\u7edf\u4e0d\u652f\u6301\u8bfb\u53d6" : stored)
                .append('\n');
    }

    /**
     * Resolves the action only and never starts the activity. A missing match prints the
     * unresolved message. Otherwise the line shows the flattened component, marked reachable only
     * if it is exported, it and its app are enabled, and any required permission is granted to
     * this package.
     */
    public final void appendResolveInfo(String label, String action) {
        Intent intent = new Intent(action);
        PackageManager packageManager = this.packageManager;
        ResolveInfo resolved = packageManager.resolveActivity(intent, 0);
        ActivityInfo activityInfo = resolved == null ? null : resolved.activityInfo;
        if (activityInfo == null) {
            appendLine(label, "\u672a\u89e3\u6790\u5230\u6807\u51c6\u5165\u53e3\uff0c\u5382\u5546\u9690\u85cf\u5165\u53e3\u672a\u786e\u8ba4");
            return;
        }
        boolean componentAccessible = activityInfo.exported && activityInfo
                .enabled && activityInfo.applicationInfo.enabled
                && (activityInfo.permission == null
                || packageManager.checkPermission(activityInfo.permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        appendLine(label, new ComponentName(activityInfo.packageName, activityInfo.name)
                .flattenToString() + "  " + (componentAccessible
                ? "\u53ef\u89e3\u6790\uff0c\u672a\u542f\u52a8\u9a8c\u8bc1"
                : "\u4e0d\u53ef\u76f4\u63a5\u8bbf\u95ee"));
    }

    /**
     * Merges home-screen activities into target, keyed by flattened component. Categories found
     * for the same component are joined with two spaces. Calling once with HOME and once with
     * DEFAULT for a launcher yields "android.intent.category.HOME
     * android.intent.category.DEFAULT". LinkedHashMap keeps first-seen order. Repeating a category
     * appends it again.
     */
    public final void collectHomeActivities(LinkedHashMap<String, String> target, String category) {
        Intent intent = new Intent(android.content.Intent.ACTION_MAIN).addCategory(category);
        for (ResolveInfo resolved : packageManager.queryIntentActivities(intent, 8704)) {
            ActivityInfo info = resolved.activityInfo;
            if (info == null) continue;
            ComponentName component = new ComponentName(info.packageName, info.name);
            String flattened = component.flattenToString();
            String old = target.get(flattened);
            target.put(flattened, old == null ? category : old + "  " + category);
        }
    }

    /**
     * Yes/no label used by every boolean line in the report.
     */
    public static String yesNo(boolean value) { return value ? "\u662f" : "\u5426"; }

}
