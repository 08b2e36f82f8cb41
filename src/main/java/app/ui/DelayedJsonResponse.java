/*
 * JSON HTTP response that starts the phone task queued under requestId only after its own body has
 * been written out. After a write with no error, and while the session for cacheKey is still
 * valid, it claims the command from the link's pending map and looks up the matching job. If that
 * job can be started, it runs the job-started callback and posts a DispatchTask to the backup
 * executor's main handler. A task therefore begins only once the client has been sent the reply
 * announcing it.
 */
package app.ui;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import app.dialog.DispatchTask;
import app.dialog.ActionTask;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.HashMap;

public final class DelayedJsonResponse extends Response {
    public final PairingServer2 service;
    public final String cacheKey;
    public final ElapsedTimer cache;
    public final BrowserSession pendingRequest;
    public final String requestId;

    public DelayedJsonResponse(PairingServer2 service, Status status, ByteArrayInputStream body, long length, String cacheKey, ElapsedTimer cache, BrowserSession pendingRequest, String requestId) {
        super(status, "application/json; charset=utf-8", body, length);
        this.service = service;
        this.cacheKey = cacheKey;
        this.cache = cache;
        this.pendingRequest = pendingRequest;
        this.requestId = requestId;
    }

    @Override
    public final void send(OutputStream out) {
        // One-element array so the wrapping stream can record a write error that is read back
        // after super.send returns.
        boolean[] writeFailed = {false};
        super.send(new ErrorTrackingOutputStream(out, writeFailed));
        // On a failed write or an invalid session the command stays queued and nothing is started.
        if (!writeFailed[0] && service.isSessionValid(cacheKey, cache)) {
            BrowserSession pending = pendingRequest;
            String id = requestId;
            AdbLink link = pending.bridge.backupManager;
            String command;
            // Removing under the map's lock lets at most one send claim a given command; any later
            // call gets null and does nothing.
            synchronized ((HashMap) link.pendingCommands) {
                command = (String) ((HashMap) link.pendingCommands).remove(id);
            }
            if (command != null) {
                PhoneTask task = ((CatalogStore) link.backend).getJob(id);
                // The command is already removed here, so it is gone from the map whether or not
                // the job starts.
                if (task != null && ((CatalogStore) link.backend).tryStartJob(task)) {
                    ((ActionTask) link.jobStarted).run();
                    BackupExecutor desktopBackupManager2 = BackupExecutor.getInstance(link.context);
                    DispatchTask dispatchTask = new DispatchTask(link, task, command, desktopBackupManager2, 16);
                    // The flag is set on the sending thread before the dispatch is posted, so it
                    // is already true when the handler runs the task.
                    desktopBackupManager2.recoveryActive = true;
                    desktopBackupManager2.mainHandler.post(new TaskDispatcher(desktopBackupManager2, dispatchTask, 11));
                }
            }
        }
    }
}
