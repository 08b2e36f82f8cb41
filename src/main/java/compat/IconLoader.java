package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Compatibility helpers for drawables and receivers. wrap hands back a drawable that can be tinted
 * on its own once mutated; on the API levels this app runs on every drawable already takes a tint
 * list, so the drawable itself is returned. registerReceiver passes the export flags only from API
 * 33, where Context.registerReceiver accepts them; older systems get the plain call.
 */
public final class IconLoader {
    private IconLoader() {
    }

    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, flags);
        }
        return context.registerReceiver(receiver, filter);
    }
}
