package app.ui;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import java.util.Locale;

/**
 * Picks activities by rule; {@code kind} selects the rule. Kind 26 is the vendor home catalog:
 * system activities of the Skyworth/Coocaa (Tianci) packages whose class is a home page or
 * launcher.
 */
public final class ComponentSelector {
    public final int kind;

    public ComponentSelector(int kind) {
        this.kind = kind;
    }

    public boolean accepts(ActivityInfo info) {
        switch (kind) {
            default:
                return false;
            case 26: {
                String pkg = info.packageName;
                boolean vendor = pkg.startsWith("com.skyworth.") || pkg.startsWith("com.coocaa.") || pkg.startsWith("com.tianci.");
                boolean system = info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                String name = info.name.toLowerCase(Locale.ROOT);
                return vendor && system && info.exported && (name.contains("homepage") || name.endsWith("homeactivity") || name.contains("launcher"));
            }
        }
    }
}
