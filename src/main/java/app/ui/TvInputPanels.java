/*
 * Builds the list of system TV input panels described by a bundled JSON asset, and launches a
 * chosen one. loadProfiles reads the asset and parseProfiles validates it. resolveComponents then
 * turns each profile into concrete components, and inspectPanel turns each component's install,
 * enabled and permission state into a LaunchRecord. dispatchPanel repeats the feature, resolution
 * and inspection checks against current package state before starting an activity, broadcast or
 * service. launchPanel wraps dispatchPanel and clears a stored preference when a launch fails. The
 * Context and PackageManager fields are fixed at construction and shared by every method.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import home.quiet.tv.HomeGuardService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.maintenance.Comparators;

public final class TvInputPanels {
    public final Context context;
    public final PackageManager packageManager;

    public TvInputPanels(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
    }

    /**
     * Accepts only schema 1 and throws on any duplicate panel, so a bad file fails as a whole
     * instead of yielding a partial list.
     */
    public static ArrayList parseProfiles(String json) throws JSONException {
        JSONObject value = new JSONObject(json);
        if (value.getInt("schema") != 1) throw new JSONException("Unsupported TV input profile schema");
        ArrayList values = new ArrayList();
        HashSet names = new HashSet();
        JSONArray array = value.getJSONArray("panels");
        for (int i = 0; i < array.length(); i++) {
            TvInputProfile item = new TvInputProfile(array.getJSONObject(i));
            // Two panels clash when type and target match. Without an explicit component the
            // target is package plus action; with one, a relative class name is expanded, so
            // "pkg/.Panel" and "pkg/pkg.Panel" both give the key "pkg/pkg.Panel".
            String key = item.component.isEmpty() ? item.packageName + ":" + item.action : item.component.split("/", 2)[0] + "/" + (item.component.split("/", 2)[1].startsWith(".") ? item.component.split("/", 2)[0] + item.component.split("/", 2)[1] : item.component.split("/", 2)[1]);
            if (!names.add(item.type + ":" + key)) throw new JSONException("Duplicate TV input panel");
            values.add(item);
        }
        return values;
    }

    /**
     * An explicit component is returned as is, without querying the package manager. Otherwise the
     * profile's intent is resolved by type (service, receiver, or activity for anything else), and
     * the matches come back sorted; the list is empty when the query returns null or nothing.
     */
    public final List resolveComponents(TvInputProfile item) {
        if (!item.component.isEmpty()) return java.util.Collections.singletonList(ComponentName.unflattenFromString(item.component));
        ArrayList out = new ArrayList();
        List<ResolveInfo> resolved = "service".equals(item.type) ? packageManager.queryIntentServices(item.toIntent(), 512) : "receiver".equals(item.type) ? packageManager.queryBroadcastReceivers(item.toIntent(), 512) : packageManager.queryIntentActivities(item.toIntent(), 512);
        if (resolved == null) return out;
        for (ResolveInfo one : resolved) {
            if (one == null) continue;
            // Receivers and activities both report through activityInfo, so only services read
            // serviceInfo.
            ComponentInfo component = "service".equals(item.type) ? one.serviceInfo : one.activityInfo;
            if (component != null) out.add(new ComponentName(component.packageName, component.name));
        }
        // Sorting makes the result order, and so the order of loaded records, independent of the
        // order the package manager returns.
        Collections.sort(out, new Comparators(17));
        return out;
    }

    /**
     * True when the component answers MAIN with any one of the listed home categories. Each query
     * is limited to the component's own package, and null results are skipped.
     */
    public final boolean isHomeActivity(ComponentName component) {
        String[] categories = {Intent.CATEGORY_HOME, "android.intent.category.HOME.CC", "android.intent.category.HOME.CC_MAIN", "smartdevice.intent.category.LITE_HOME"};
        for (String category : categories) {
            List<ResolveInfo> resolved = packageManager.queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory(category).setPackage(component.getPackageName()), 512);
            if (resolved == null) continue;
            for (ResolveInfo info : resolved) {
                if (info != null && info.activityInfo != null && component.equals(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))) return true;
            }
        }
        return false;
    }

    /**
     * Returns a tracker whose items list holds the LaunchRecords. A missing or malformed asset
     * leaves the list empty and sets frozen instead of throwing.
     */
    public final ChoiceTracker loadProfiles() {
        ChoiceTracker result = new ChoiceTracker(2);
        ArrayList launches = (ArrayList) result.items;
        HashSet targets = new HashSet();
        try (InputStream stream = context.getAssets().open("tv-input-profiles.json"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // Copies the whole asset into memory before decoding it as UTF-8.
            for (int count; (count = stream.read(buffer)) != -1; ) output.write(buffer, 0, count);
            // The try sits inside the loop, so a failure on one profile adds a record for it and
            // moves on to the next profile.
            for (TvInputProfile profile : (List<TvInputProfile>) parseProfiles(output.toString("UTF-8"))) try {
                // Profiles that need a feature the device lacks are skipped silently, with no
                // record.
                if (!profile.requiredFeature.isEmpty() && !packageManager.hasSystemFeature(profile.requiredFeature))
                    continue;
                List<ComponentName> components = resolveComponents(profile);
                if (components.isEmpty())
                    DiagnosticLog2.logInfo("input.panel.inspect", "type=" + profile.type + " action=" + profile.action + " result=unresolved");
                for (ComponentName component : components) {
                    LaunchRecord record = inspectPanel(profile, component);
                    // Null records (not installed, not a system app, this app's own package, or a
                    // home activity) are dropped. The set key is the type plus the full intent
                    // URI, so identical intents reached through two profiles are listed once.
                    if (record != null && targets.add(profile.type + ":" + profile.toIntent().setComponent(component).toUri(0))) launches.add(record);
                }
            } catch (SecurityException ignored) {
                // A denied lookup still yields a record, with no component, so the panel shows as
                // restricted instead of vanishing.
                launches.add(new LaunchRecord(profile, Availability.RESTRICTED, null));
            } catch (RuntimeException error) {
                launches.add(new LaunchRecord(profile, Availability.FAILED, null));
                DiagnosticLog2.logFailure("input.panel.inspect.failed", error);
            }
        } catch (IOException | JSONException error) {
            result.frozen = true;
            DiagnosticLog2.logFailure("input.profiles.failed", error);
        }
        return result;
    }

    /**
     * Returns null when the component is not installed, not from a system app, belongs to this
     * app, or is a home activity. Otherwise it returns a record marked READY, RESTRICTED or
     * DISABLED.
     */
    public final LaunchRecord inspectPanel(TvInputProfile profile, ComponentName component) {
        try {
            boolean service = "service".equals(profile.type);
            ComponentInfo info;
            String permission;
            if (service) {
                ServiceInfo serviceInfo = packageManager.getServiceInfo(component, 512);
                info = serviceInfo;
                permission = serviceInfo.permission;
            } else {
                ActivityInfo activityInfo = "receiver".equals(profile.type) ? packageManager.getReceiverInfo(component, 512) : packageManager.getActivityInfo(component, 512);
                info = activityInfo;
                permission = activityInfo.permission;
            }
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 || component.getPackageName().equals(context.getPackageName()) || "activity".equals(profile.type) && isHomeActivity(component)) return null;
            int appMode = packageManager.getApplicationEnabledSetting(info.packageName);
            // DEFAULT falls back to the manifest flag. Any other setting counts as enabled only
            // when it is ENABLED, so DISABLED_USER gives false.
            boolean appEnabled = appMode == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ? info.applicationInfo.enabled : appMode == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            int componentMode = packageManager.getComponentEnabledSetting(component);
            boolean componentEnabled = componentMode == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ? info.enabled : componentMode == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            Availability state;
            // Both the app and the component must be enabled. READY then also needs the component
            // to be exported and either to require no permission or one this process holds;
            // otherwise the result is RESTRICTED.
            if (appEnabled && componentEnabled) state = info.exported && (permission == null || context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) ? Availability.READY : Availability.RESTRICTED;
            else state = Availability.DISABLED;
            DiagnosticLog2.logInfo("input.panel.inspect", "component=" + component.flattenToShortString() + " type=" + profile.type + " state=" + state);
            LaunchRecord checked = new LaunchRecord(profile, state, component);
            checked.resolved = ComponentChecker.isResolved(context, checked);
            return checked;
        } catch (PackageManager.NameNotFoundException ignored) {
            DiagnosticLog2.logInfo("input.panel.inspect", "component=" + component.flattenToShortString() + " result=not_installed");
            return null;
        } catch (SecurityException ignored) {
            return new LaunchRecord(profile, Availability.RESTRICTED, component);
        }
    }

    /**
     * Rechecks everything against current package state, because the record may be stale: the
     * feature, that resolution still yields this component, and a fresh inspection.
     */
    public final Availability dispatchPanel(LaunchRecord item) {
        try {
            TvInputProfile profile = item.session;
            ComponentName component = item.component;
            if (!profile.requiredFeature.isEmpty() && !packageManager.hasSystemFeature(profile.requiredFeature)) return Availability.UNAVAILABLE;
            if (component == null || !resolveComponents(profile).contains(component)) return Availability.UNAVAILABLE;
            LaunchRecord fresh = inspectPanel(profile, component);
            if (fresh == null) return Availability.UNAVAILABLE;
            component = fresh.component;
            // Any state other than READY is passed back unchanged, so the caller sees why nothing
            // started.
            if (fresh.config != Availability.READY) return fresh.config;
            Intent intent = profile.toIntent().setComponent(component);
            HomeGuardService.requestHome(context, "native_input_panel");
            // Starting an activity from a context that is not an Activity requires NEW_TASK.
            if ("activity".equals(profile.type)) context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            else if ("receiver".equals(profile.type)) context.sendBroadcast(intent);
            else if ((profile.foregroundService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? context.startForegroundService(intent) : context.startService(intent)) == null) return Availability.UNAVAILABLE;
            // Reached only after the start call returned. READY here means the intent was sent,
            // not that the panel opened.
            HomeGuardService.noteSavedInput(context, false);
            DiagnosticLog2.logInfo("input.panel.dispatch", "component=" + component.flattenToShortString() + " type=" + profile.type + " dispatched_unverified");
            return Availability.READY;
        } catch (SecurityException ignored) {
            return Availability.RESTRICTED;
        } catch (ActivityNotFoundException ignored) {
            return Availability.UNAVAILABLE;
        } catch (RuntimeException error) {
            DiagnosticLog2.logFailure("input.panel.dispatch.failed", error);
            return Availability.FAILED;
        }
    }

    public final Availability launchPanel(LaunchRecord item) {
        Availability state = dispatchPanel(item);
        // Any result other than READY removes the "inputs" entry from the maintenance preferences,
        // but only when ComponentChecker reports the record as resolved. commit writes
        // synchronously.
        if (state != Availability.READY && ComponentChecker.isResolved(context, item)) context.getSharedPreferences("system-entry-maintenance", Context.MODE_PRIVATE).edit().remove("inputs").commit();
        return state;
    }
}
