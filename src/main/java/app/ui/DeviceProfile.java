/*
 * Abstract device profile that leaves availability, support, kind and enabled checks to
 * subclasses, and offers a static helper that builds a three-line text report from the build
 * fingerprint, the stored input profile and DeviceInputProfile.
 */
package app.ui;

import android.content.Context;
import android.os.Build;

public abstract class DeviceProfile {

    public abstract boolean isAvailable();

    public abstract boolean isSupported(Context context);

    // Build fingerprint, stored input profile and whether a profile can be loaded, one per line.
    public static String describeProfile(Context context) {
        // The third line is true or false, depending on whether loadProfile returns non-empty
        // text; an unset stored profile gives an empty second line.
        StringBuilder report = new StringBuilder()
                .append(Build.FINGERPRINT).append('\n')
                .append(context.getSharedPreferences("device-input-profile", Context.MODE_PRIVATE)
                        .getString("profile", ""))
                .append('\n')
                .append(new DeviceInputProfile(context).loadProfile().length() > 0);
        return report.toString();
    }

    public abstract String getKind();

    public abstract boolean isEnabled(Context context);

}
