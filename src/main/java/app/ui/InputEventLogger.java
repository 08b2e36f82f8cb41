/*
 * Gathers diagnostics about input: key routing, first pointer presses, joystick axes and home
 * intents. It writes lines through DiagnosticLog2, and through ProbeDiagnostics for axes. All
 * state is static and shared by callers. Timestamps and counters are guarded by the class lock.
 * Two insertion-ordered maps are guarded by their own monitors: a device description cache of at
 * most 32 entries and per-device axis statistics for at most 8 devices. logKeyDispatch wraps a
 * dispatch callback and logs a received line before it and a result line after it.
 */
package app.ui;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.ComponentActivity;

import app.core.WallpaperState;
import home.quiet.tv.HomeActivity;

import java.util.LinkedHashMap;

public abstract class InputEventLogger {
    public static long lastKeyTime;
    public static long lastPointerTime;
    public static int keyCount;
    public static long lastHomeTime;
    public static int pointerCount;
    public static final WallpaperState scratch = new WallpaperState(7, (byte) 0);
    public static final LinkedHashMap deviceDescriptions = new LinkedHashMap();
    public static final LinkedHashMap axisSamples = new LinkedHashMap();

    public static String describeKeyEvent(KeyEvent event) {
        // The received and result lines of one dispatch share this key. A down and an up of the
        // same press differ in action and event time.
        return event.getDeviceId() + ":" + event.getDownTime() + ":" + event.getEventTime() + ":" + event.getKeyCode() + ":" + event.getAction();
    }

    public static String describeInputDevice(int deviceId) {
        try {
            synchronized (deviceDescriptions) {
                String cached = (String) deviceDescriptions.get(deviceId);
                if (cached != null) {
                    return cached;
                }
            }
            InputDevice device = InputDevice.getDevice(deviceId);
            // Unknown devices get a fixed string and are not cached, so a later call tries the
            // lookup again.
            if (device == null) {
                return "deviceId=" + deviceId + " metadata=unavailable btMapping=unknown"
                        + " kernelMapping=unknown";
            }
            String description = "deviceId=" + deviceId + " sources=" + device.getSources() +
                    " keyboardType=" + device.getKeyboardType() + " descriptor=" +
                    DiagnosticLog2.hashedKey("input", device.getDescriptor()) +
                    " virtual=" + device.isVirtual() + " vendorId=" + device.getVendorId() +
                    " productId=" + device.getProductId() + " btMapping=unknown"
                    + " kernelMapping=unknown";
            // Keep at most 32 cached devices, dropping the oldest entry first.
            synchronized (deviceDescriptions) {
                // Removing the first key drops the oldest entry because LinkedHashMap iterates in
                // insertion order.
                if (deviceDescriptions.size() >= 32)
                    deviceDescriptions.remove(deviceDescriptions.keySet().iterator().next());
                deviceDescriptions.put(deviceId, description);
            }
            return description;
        } catch (RuntimeException failure) {
            // A runtime failure while reading device data returns a labelled line naming the
            // exception class and does not propagate.
            return TagKeys.labeled(deviceId, "deviceId=", " metadata=unknown type=")
                    .append(failure.getClass().getSimpleName()).toString();
        }
    }

    public static boolean logKeyDispatch(ComponentActivity activity, KeyEvent event, String plane,
            ConditionTask dispatch) {
        // Keys that fail the filter are dispatched with no logging.
        if (!isLoggableKey(event)) return dispatch.check();
        String key = describeKeyEvent(event);
        logRoute(key, plane, "received", event, describePage(activity));
        boolean handled;
        try {
            handled = dispatch.check();
        } catch (Throwable failure) {
            // When dispatch throws, a completed=false line is still written before the same
            // throwable is rethrown, so the received line keeps a matching result line.
            logRoute(key, plane, "result", event, "completed=false handled=unknown "
                    + describePage(activity));
            throw failure;
        }
        logRoute(key, plane, "result", event, "completed=true handled=" + handled
                + " " + describePage(activity));
        return handled;
    }

    public static String describeWindowFocus(ComponentActivity activity) {
        View decor = activity.getWindow().getDecorView();
        View focused = activity.getCurrentFocus();
        return "windowFocus=" + decor.hasWindowFocus() + " touchMode=" + decor.isInTouchMode()
                + " focusClass=" + (focused == null ? "none" : focused.getClass().getSimpleName());
    }

    public static boolean isLoggableKey(KeyEvent event) {
        // Only navigation key codes as DiagnosticLog2 defines them pass, and only the first press
        // (repeat count 0) with a down or up action. Null events are rejected.
        return event != null && DiagnosticLog2.isNavigationKey(event.getKeyCode())
                && event.getRepeatCount() == 0
                && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP);
    }

    public static void logHomeIntent(HomeActivity activity, boolean explicit, String source) {
        // Only an explicit home request updates lastHomeTime, but every call writes a log line.
        if (explicit) {
            synchronized (InputEventLogger.class) {
                lastHomeTime = SystemClock.uptimeMillis();
            }
        }
        DiagnosticLog2.logInfo("home.intent", "via=" + source + " home=" + explicit
                + " " + describeWindowFocus(activity));
    }

    public static void logAxes(MotionEvent event) {
        // Returns at once unless probing is active and the event comes from a joystick-class
        // source.
        if (!ProbeDiagnostics.isActive() || event == null
                || (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) return;
        int deviceId = event.getDeviceId();
        long samples;
        synchronized (axisSamples) {
            AxisSampleStats stats = (AxisSampleStats) axisSamples.get(deviceId);
            if (stats == null) {
                // Only 8 devices are tracked. Events from a new device after that are dropped
                // without being recorded.
                if (axisSamples.size() >= 8) return;
                stats = new AxisSampleStats();
                axisSamples.put(deviceId, stats);
            }
            stats.record(event.getEventTime(), new float[]{event.getAxisValue(MotionEvent.AXIS_X),
                    event.getAxisValue(MotionEvent.AXIS_Y),
                    event.getAxisValue(MotionEvent.AXIS_HAT_X),
                    event.getAxisValue(MotionEvent.AXIS_HAT_Y)});
            // The count is read under the same lock as record, so the logged value includes this
            // sample.
            samples = stats.samples;
        }
        // If ProbeDiagnostics refuses the probe, the sample stays recorded but no line is written.
        if (!ProbeDiagnostics.tryAcquireProbe("input.axes", 250L)) return;
        try {
            InputDevice device = InputDevice.getDevice(deviceId);
            int[] axes = new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
                    MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
            StringBuilder payload = new StringBuilder();
            for (int axis : axes) {
                float value = event.getAxisValue(axis);
                // NaN or infinite values are skipped, so that axis gets no entry at all in the
                // payload.
                if (Float.isNaN(value) || Float.isInfinite(value)) continue;
                InputDevice.MotionRange range = device == null
                        ? null
                        : device.getMotionRange(axis, event.getSource());
                payload.append(" axis=").append(axis).append(" value=").append(value);
                if (range != null) {
                    payload.append(" min=").append(range.getMin()).append(" max=")
                            .append(range.getMax()).append(" flat=").append(range.getFlat())
                            .append(" fuzz=").append(range.getFuzz());
                } else {
                    payload.append(" range=unknown");
                }
            }
            ProbeDiagnostics.log("input.axes", "eventTime=" + event.getEventTime()
                    + " samples=" + samples + " " + describeInputDevice(deviceId) + payload
                    + " synthesizedKey=not_inferred");
        } catch (RuntimeException failure) {
            ProbeDiagnostics.log("input.axes", "state=unavailable type="
                    + failure.getClass().getSimpleName());
        }
    }

    public static void logPointerDown(ComponentActivity activity, MotionEvent event) {
        // Only the first finger down of a gesture is counted. Moves, lifts and extra pointers are
        // ignored.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return;
        synchronized (InputEventLogger.class) {
            lastPointerTime = SystemClock.uptimeMillis();
            pointerCount++;
        }
        DiagnosticLog2.logInfo("input.pointer", "page=" + activity.getClass().getSimpleName()
                + " inputSource=" + event.getSource() + " " + describeWindowFocus(activity));
    }

    public static String describePage(ComponentActivity activity) {
        try {
            return "page=" + activity.getClass().getSimpleName() + " "
                    + describeWindowFocus(activity);
        } catch (RuntimeException failure) {
            // Used when the activity's window or focus cannot be read, so callers still get a
            // string.
            return "windowFocus=unknown diagnosticRead="
                    + failure.getClass().getSimpleName();
        }
    }

    public static void logRoute(String key, String plane, String state, KeyEvent event,
            String dispatch) {
        try {
            DiagnosticLog2.logInfo("input.route." + state, "key=" + key + " source=" + plane
                    + " keyCode=" + event.getKeyCode() + " scanCode=" + event.getScanCode()
                    + " deviceId=" + event.getDeviceId() + " inputSource=" + event.getSource()
                    + " eventTime=" + event.getEventTime() + " uptimeMs="
                    + SystemClock.uptimeMillis() + " " + dispatch);
        } catch (RuntimeException ignored) {
        }
    }

    public static String describeView(View view) {
        // The hex identity hash tells apart views that share a class and an id.
        return view == null ? "none"
                : view.getClass().getSimpleName() + ":" + view.getId() + ":"
                        + Integer.toHexString(System.identityHashCode(view));
    }
}
