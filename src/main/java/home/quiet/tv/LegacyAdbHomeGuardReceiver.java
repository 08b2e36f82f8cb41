package home.quiet.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot receiver of the legacy ADB home guard. The maintenance API reports whether this component
 * is enabled ("bootEnabled"); when enabled, a boot starts {@link LegacyAdbHomeGuardService}, which
 * does its one pass and stops.
 */
public final class LegacyAdbHomeGuardReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            context.startService(new Intent(context, LegacyAdbHomeGuardService.class));
        }
    }
}
