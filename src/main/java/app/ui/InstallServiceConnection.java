/*
 * Forwards service connect and disconnect callbacks to the owning VideoSession by posting them as
 * tasks to its handler, so both run on that handler's thread instead of inside the callback; the
 * connect task carries the binder.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class InstallServiceConnection implements ServiceConnection {
    public final VideoSession owner;

    public InstallServiceConnection(VideoSession owner) {
        this.owner = owner;
    }

    @Override // android.content.ServiceConnection
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.handler.post(new UiUpdateTask(this, service, 4));
    }

    @Override // android.content.ServiceConnection
    public void onServiceDisconnected(ComponentName name) {
        owner.handler.post(new DeferredAction2(23, this));
    }
}
