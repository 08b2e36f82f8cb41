/*
 * Reacts to a content change according to kind: 0 asks AdbGuard to restore for the context, 1
 * reconnects the ADB link's connector with false, and any other value makes the GuardStateObserver
 * re-check the accessibility settings.
 */
package app.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {
    public final Object target;
    
    public final int kind;
    /**
     * The two-argument form always uses kind 0 with a Context target.
     */
    public SettingsObserver(Handler handler, Context context) {
        super(handler);
        kind=0;
        target = context;
    }
    
    public SettingsObserver(Object target, Handler handler, int kind) {
        super(handler);
        this.kind=kind;
        this.target = target;
    }

    @Override
    public final void onChange(boolean selfChange) {
        switch(kind){case 0:
            AdbGuard.requestRestore((Context) target);
            break;
        case 1:
            final AdbLink adbLink = (AdbLink)target;
            ((ToggleControl)adbLink.connector).connect(false);
            break;
        default:
            final GuardStateObserver observer = (GuardStateObserver)target;
            observer.observe("accessibility_settings");
            break;
}
    }
}
