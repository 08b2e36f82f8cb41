/*
 * Finds HDMI inputs through two TV source services and turns each one into a broadcast request
 * that switches to that input. The service check gates both listing and sending. Listing reuses a
 * static DeferredValue bridge keyed by the build and both packages' fingerprints, and rebuilds it
 * when the key changes or a finished load left no value. The bridge's value is probed by
 * reflection for its connection state, source ids and names. Only sources named like "HDMI 2"
 * become IntentRequest entries, and sendSiloSwitch re-checks their tag before broadcasting.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HdmiInputSupport {
    public static final ComponentName jamdeoService = new ComponentName(
        "com.jamdeo.tv.service", "com.jamdeo.tv.service.SourceService");
    public static final ComponentName hisenseService = new ComponentName(
        "com.hisense.tv.tiletransition",
        "com.hisense.tv.tiletransition.TileTransitionService");
    /**
     * Shared between calls and read or replaced only under the class lock. It is reused only while
     * its key equals the current fingerprint.
     */
    public static DeferredValue sessionBridge;

    /**
     * Returns true only if both services exist, pass ComponentChecker, are exported and, where
     * they require a permission, this package holds it. A missing package or any runtime error
     * gives false.
     */
    public static boolean isSourceServiceAvailable(Context context) {
        ComponentName[] services = {jamdeoService, hisenseService};
        for (ComponentName name : services) {
            try {
                ServiceInfo service = context.getPackageManager().getServiceInfo(name, 0);
                if (!ComponentChecker.isSystemEnabled(context, service) || !service.exported) return false;
                if (service.permission != null && context.getPackageManager()
                    .checkPermission(service.permission, context.getPackageName())
                    != PackageManager.PERMISSION_GRANTED) return false;
            } catch (PackageManager.NameNotFoundException | RuntimeException e) { return false; }
        }
        return true;
    }

    public static List listHdmiInputs(Context context)
        throws PackageManager.NameNotFoundException, IllegalAccessException,
        NoSuchMethodException, InvocationTargetException {
        if (!isSourceServiceAvailable(context)) return Collections.EMPTY_LIST;
        // Any change to the OS build or either package fingerprint yields a new key, so a new
        // bridge is created.
        String routeFingerprint = Build.FINGERPRINT + '\n' + buildFingerprint(context);
        DeferredValue bridge;
        // A bridge that is still pending is kept. A finished one is replaced if its latch is at
        // zero but its value is null.
        synchronized (HdmiInputSupport.class) {
            if (sessionBridge == null
                || !routeFingerprint.equals(sessionBridge.key)
                || (sessionBridge.ready.getCount() == 0L && sessionBridge.value == null)) {
                sessionBridge = new DeferredValue(context.getApplicationContext(),
                    routeFingerprint);
            }
            bridge = sessionBridge;
        }
        // Off the main thread the call can block, up to 2 s for the bridge plus about 1 s of
        // polling. On the main thread it neither waits nor polls and uses whatever value is
        // already there.
        boolean waited = Looper.myLooper() != Looper.getMainLooper();
        try {
            if (waited && !bridge.ready.await(2L, TimeUnit.SECONDS)) {
                return Collections.EMPTY_LIST;
            }
            Object manager = bridge.value;
            if (manager == null) return Collections.EMPTY_LIST;
            Class<?> type = manager.getClass();
            Method isConnected = type.getMethod("isConnected");
            Method getSources = type.getMethod("getInputSources");
            Method getName = type.getMethod("getInputSourceName", int.class);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(1L);
            List sources = null;
            // Polls every 50 ms until the manager reports connected with a non-empty list, or
            // until the deadline passes.
            while (true) {
                if (Boolean.TRUE.equals(isConnected.invoke(manager))) {
                    Object value = getSources.invoke(manager);
                    if (value instanceof List) sources = (List) value;
                }
                if (sources != null && !sources.isEmpty()) break;
                if (!waited || System.nanoTime() >= deadline) return Collections.EMPTY_LIST;
                Thread.sleep(50L);
            }
            List result = new ArrayList();
            Set seen = new HashSet();
            // Matches names such as "HDMI 2" or "hdmi3" with no leading zero, and captures the
            // digits so the label becomes "HDMI 2" or "HDMI 3".
            Pattern pattern = Pattern.compile("HDMI\\s*([1-9][0-9]*)",
                Pattern.CASE_INSENSITIVE);
            for (Object value : sources) {
                // Skips ids that are not Integers, are not positive or were already seen, so [3,
                // 3, 0] yields at most one entry.
                if (!(value instanceof Integer) || ((Integer) value) <= 0
                    || !seen.add((Integer) value)) continue;
                Object name = getName.invoke(manager, value);
                if (!(name instanceof String)) continue;
                Matcher matcher = pattern.matcher(((String) name).trim());
                if (!matcher.matches()) continue;
                int identity = (Integer) value;
                // sendSiloSwitch later requires item.action to equal "hisense:" plus this extra,
                // for example "hisense:4" for id 4.
                Intent request = new Intent("com.jamdeo.tv.policy.SILO_SWITCH_EVENT")
                    .setPackage(hisenseService.getPackageName())
                    .putExtra("silo_input_src_id", identity);
                result.add(new IntentRequest("HDMI " + matcher.group(1), request, null,
                    "hisense:" + identity, hisenseService.getPackageName(),
                    1007));
            }
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Broadcasts a copy of the intent only if the services still pass the check and the intent
     * carries the switch action and the tile-transition package. Its id must also be positive and
     * agree with item.action.
     */
    public static boolean sendSiloSwitch(Context context, IntentRequest item) {
        Intent request = item.intent;
        if (!isSourceServiceAvailable(context) || request == null
            || !"com.jamdeo.tv.policy.SILO_SWITCH_EVENT".equals(request.getAction())
            || !hisenseService.getPackageName().equals(request.getPackage())
            || !item.action.equals("hisense:"
                + request.getIntExtra("silo_input_src_id", 0))
            || request.getIntExtra("silo_input_src_id", 0) <= 0) return false;
        context.sendBroadcast(new Intent(request));
        return true;
    }

    /**
     * Newline-joined fingerprints of the source and tile-transition packages, used as part of the
     * bridge key.
     */
    public static String buildFingerprint(Context context)
        throws PackageManager.NameNotFoundException {
        return PackageVersions.packageFingerprint(context, jamdeoService.getPackageName())
            + '\n' + PackageVersions.packageFingerprint(
            context, hisenseService.getPackageName());
    }
}
