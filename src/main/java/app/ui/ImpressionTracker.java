/*
 * Static helpers classify the device by its manufacturer and brand words and by SDK level, and
 * match a package and service pair against flattened component names. Instance state follows one
 * event stream: trackKey restarts timing when the component key changes, tryRecord accepts only
 * starts newer than lastShown, and lastEventTime drives an 8-second cooldown.
 */
package app.ui;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class ImpressionTracker {
    private static final long WINDOW = 180000L;

    public String lastKey = "";
    public long startTime;
    public long lastShown = Long.MIN_VALUE;
    public long lastEventTime = -1L;
    public boolean active;
    public boolean reported;

    public static boolean isWithinWindow(long delta) {
        return delta >= 0L && delta < WINDOW;
    }

    public static boolean isSkyworthOrCoocaa() {
        // Manufacturer and brand are joined and split on whitespace, so only whole words match:
        // "skyworthx" does not count.
        Set tokens = new HashSet(Arrays.asList((Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT).split("\\s+")));
        return tokens.contains("skyworth") || tokens.contains("coocaa");
    }

    public static boolean isTvPackage(String packageName) {
        return new HashSet(Arrays.asList("com.tcl.tv", "com.xiaomi.mitv.tvplayer", "com.skyworth.tv", "com.hisilicon.tvui", "com.stv.appdaemon", "com.letv.lekids", "com.cvte.factory.at")).contains(packageName);
    }

    public static boolean isPortUsable(int sdkInt, int port, boolean supported) {
        return supported && sdkInt >= 21 && sdkInt < 30 && port > 0 && port <= 65535;
    }

    public static boolean containsComponent(LinkedHashSet components, String packageName, String serviceClass) {
        if (components.isEmpty()) {
            return false;
        }
        if (packageName != null && serviceClass != null) {
            if (serviceClass.isEmpty()) {
                return false;
            }
            String prefix = packageName + "/";
            // A leading dot makes the class relative to the package. With "com.a" and ".Svc" it
            // looks up "com.a/com.a.Svc", while "x.Svc" looks up "com.a/x.Svc".
            return components.contains(prefix + (serviceClass.startsWith(".") ? packageName + serviceClass : serviceClass));
        }
        return false;
    }

    public static boolean shouldSkipMessage(String message, boolean starting, boolean enabled) {
        // Skips when not starting or already enabled, or when the message begins with one of the
        // listed fixed prefixes.
        return !starting || enabled || message.startsWith("无障碍服务已断开") || message.startsWith("无障碍权限已关闭") || message.startsWith("启动被系统拒绝") || message.startsWith("原主页或适用条件已变化") || message.startsWith("检测到独立中转助手");
    }

    public static boolean isRecentlyRecorded(Set recentComponents, String componentId, long startedAt, long finishedAt) {
        // Needs an id that is in the set, a positive start and a duration from 0 to 180000 ms. A
        // run from 1000 to 181000 passes, and 1000 to 181001 fails.
        return componentId.isEmpty() || recentComponents.isEmpty() ? false : recentComponents.contains(componentId) && startedAt > 0L && finishedAt >= startedAt && finishedAt - startedAt <= 180000L;
    }

    public static String mergeEntries(String currentValue, String componentId, boolean initiator) {
        LinkedHashSet<String> entries = new LinkedHashSet<>();
        if (currentValue != null) {
            // Entries are separated by colons. Each one is compared in expanded form, so
            // "com.a/.Svc" is dropped for componentId "com.a/com.a.Svc", and empty or "null"
            // entries are discarded.
            String[] rawEntries = currentValue.split(":");
            int count = rawEntries.length;
            for (int index = 0; index < count; index++) {
                String entry = rawEntries[index];
                if (!entry.isEmpty() && !"null".equals(entry)) {
                    String[] parts = entry.split("/", 2);
                    String existingId = parts.length == 2 && parts[1].startsWith(".")
                            ? parts[0] + "/" + parts[0] + parts[1]
                            : entry;
                    if (!componentId.equals(existingId)) {
                        entries.add(entry);
                    }
                }
            }
        }
        // The set keeps first-seen order and removes duplicates, and an initiator's id goes last:
        // "a/b:c/d" plus "e/f" gives "a/b:c/d:e/f".
        if (initiator) {
            entries.add(componentId);
        }
        StringBuilder joined = new StringBuilder();
        for (String entry : entries) {
            if (joined.length() > 0) {
                joined.append(':');
            }
            joined.append(entry);
        }
        return joined.toString();
    }

    public static boolean isAtLeastLollipop(int sdkInt) {
        return sdkInt >= 21;
    }

    public static boolean isXiaomiDevice() {
        Set tokens = new HashSet(Arrays.asList((Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT).split("\\s+")));
        return tokens.contains("xiaomi") || tokens.contains("redmi");
    }

    public static boolean isXiaomiLollipopOrLater(int sdkInt) {
        return isAtLeastLollipop(sdkInt) && isXiaomiDevice();
    }

    /**
     * Leaves lastShown unchanged, so tryRecord still rejects starts it has already seen.
     */
    public final void reset() {
        this.lastKey = "";
        this.startTime = 0L;
        this.reported = false;
        this.lastEventTime = -1L;
    }

    public final boolean tryRecord(LinkedHashSet components, String packageName, String serviceClass, long startedAt, long now) {
        // Accepts a start strictly later than lastShown and at most 10000 ms before now. It then
        // moves lastShown to that start, so the same start cannot be recorded twice.
        if (startedAt > this.lastShown && now >= startedAt && now - startedAt <= 10000L && containsComponent(components, packageName, serviceClass)) {
            this.lastShown = startedAt;
            return true;
        }
        return false;
    }

    /** Ends the current cooldown, so home handling is no longer held back. */
    public final void cancel() {
        this.lastEventTime = -1L;
    }

    public final void advanceLastShown(long now) {
        this.lastShown = Math.max(this.lastShown, now);
    }

    public final long getRemainingCooldown(long now) {
        long delta = now - this.lastEventTime;
        // A negative lastEventTime means there is no cooldown. With lastEventTime 1000 and now
        // 3000, 6000 ms remain, and a now before the event or 8000 ms after it gives 0.
        return this.lastEventTime >= 0L && delta >= 0L && delta < 8000L ? 8000L - delta : 0L;
    }

    public final boolean trackKey(LinkedHashSet components, String packageName, String serviceClass, long eventTime) {
        String key = packageName + "/" + (serviceClass.startsWith(".") ? packageName + serviceClass : serviceClass);
        if (!this.lastKey.equals(key)) {
            this.lastKey = key;
            this.startTime = eventTime;
            this.reported = false;
            // Only a change of key resets the start time and the reported flag. The same key again
            // returns false and leaves the state as it was.
            return containsComponent(components, packageName, serviceClass);
        } else {
            return false;
        }
    }
}
