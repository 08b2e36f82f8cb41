package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;

import home.quiet.tv.HomeActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class DeviceLookupTask implements ThrowingSupplier {
    public final int source;
    public final Context context;
    public final JSONObject payload;

    public DeviceLookupTask(Context context, JSONObject payload, int source) {
        this.source = source;
        this.context = context;
        this.payload = payload;
    }

    /**
     * Resolves the payload to a source entry and opens it, returning null when no entry matches.
     * Both source values take the same path. NameNotFoundException from opening can propagate to
     * the caller.
     */
    @Override public final Object get() throws PackageManager.NameNotFoundException {
        int source = this.source;
        JSONObject payload = this.payload;
        Context context = this.context;
        switch (source) {
            case 0: {
                WeakReference<HomeActivity> activeInstance = HomeActivity.activeInstance;
                SourceEntry item = InputPairingManager.resolveRequest(context, payload);
                return item == null ? null : item.openSource(context, null);
            }
            default: {
                WeakReference<HomeActivity> activeInstance = HomeActivity.activeInstance;
                SourceEntry item = InputPairingManager.resolveRequest(context, payload);
                return item == null ? null : item.openSource(context, null);
            }
        }
    }
}
