/*
 * Wraps two platform services, the accessibility timeout and the home-role request, each falling
 * back when its service is missing.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public abstract class SystemCompat {
    /**
     * Asks accessibility for a timeout suited to content with both icons and text. Without the
     * service, it returns the given value.
     */
    public static int getRecommendedTimeout(Activity activity, int originalTimeout) {
        android.view.accessibility.AccessibilityManager a11y =
            (android.view.accessibility.AccessibilityManager)
            activity.getSystemService("accessibility");
        if (a11y == null) { return originalTimeout; }
        return a11y.getRecommendedTimeoutMillis(originalTimeout,
            android.view.accessibility.AccessibilityManager.FLAG_CONTENT_ICONS
                | android.view.accessibility.AccessibilityManager.FLAG_CONTENT_TEXT);
    }
    /**
     * Returns null when there is no RoleManager or the home role is unavailable, so callers must
     * check before launching.
     */
    public static Intent createHomeRoleIntent(Context context) {
        android.app.role.RoleManager manager = context.getSystemService(android.app.role.RoleManager.class);
        return manager != null && manager.isRoleAvailable(android.app.role.RoleManager.ROLE_HOME)
            ? manager.createRequestRoleIntent(android.app.role.RoleManager.ROLE_HOME) : null;
    }
}
