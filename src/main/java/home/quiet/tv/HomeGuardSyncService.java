package home.quiet.tv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.ui.HomeGuardSyncAdapter;
import app.ui.UnsupportedAccountAuthenticator;

/**
 * Hosts the guard's sync adapter (authority "settings") and the authenticator of its sync
 * account. The system binds it for sync callbacks, which revive the home guard.
 */
public final class HomeGuardSyncService extends Service {
    public static final Object lock = new Object();
    public static HomeGuardSyncAdapter adapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (adapter == null) adapter = new HomeGuardSyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && "android.accounts.AccountAuthenticator".equals(intent.getAction())) {
            return new UnsupportedAccountAuthenticator(this).getIBinder();
        }
        return adapter.getSyncAdapterBinder();
    }
}
