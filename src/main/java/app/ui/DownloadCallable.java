/*
 * Runs one app action against an ADB session when called and returns whatever
 * OperationExecutor.executeAction produces. The action is named by the mode string, and a
 * CallableTask built from the same mode, key and callback goes along with the request.
 */
package app.ui;

import java.util.concurrent.Callable;

public final class DownloadCallable implements Callable {
    public final AppListService owner;
    public final AdbLink source;
    public final AppEntry2 request;
    public final String mode;
    public final String key;
    public final PhoneTask callback;

    public DownloadCallable(AppListService owner, AdbLink source, AppEntry2 request, String mode, String key, PhoneTask callback) {
        this.owner = owner;
        this.source = source;
        this.request = request;
        this.mode = mode;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final Object call() throws Exception {
        AppListService service = this.owner;
        service.getClass();
        // A new executor is built from the service's context on each call.
        OperationExecutor executor = new OperationExecutor(service.context);
        // The session is cast to AdbSession, so a session of any other type fails here with
        // ClassCastException.
        AdbSession session = (AdbSession) this.source.session;
        String mode = this.mode;
        // mode must exactly match the name of an AppAction constant. valueOf throws
        // IllegalArgumentException for any other string and NullPointerException for null.
        AppAction action = AppAction.valueOf(mode);
        CallableTask task = new CallableTask(service, mode, this.key, this.callback, 1);
        return executor.executeAction(session, this.request, action, task);
    }
}
