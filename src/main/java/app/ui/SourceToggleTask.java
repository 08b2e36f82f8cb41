package app.ui;

import android.content.Context;

import app.dispatch.StatusReporter;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Turns "watch TV on startup" on or off for the computer's maintenance request, on the main
 * thread. The pairing fingerprint and the startup package are checked again first, so a change
 * made since the request was read is refused. Enabling needs the saved input to resolve to an
 * enabled launcher and to have been tested. Returns the reporter's signal-source state.
 */
public final class SourceToggleTask implements Callable {
    public final StatusReporter reporter;
    public final String identity;
    public final ChildModeStore store;
    public final JSONObject requested;
    public final ChildModeStore launcher;
    public final boolean enable;
    public final DeviceProfile target;
    public final PhoneTask task;

    public SourceToggleTask(StatusReporter reporter, String identity, ChildModeStore store, JSONObject requested,
            ChildModeStore launcher, boolean enable, DeviceProfile target, PhoneTask task) {
        this.reporter = reporter;
        this.identity = identity;
        this.store = store;
        this.requested = requested;
        this.launcher = launcher;
        this.enable = enable;
        this.target = target;
        this.task = task;
    }

    @Override
    public Object call() throws Exception {
        task.checkNotInterrupted();
        Context context = (Context) reporter.context;
        if (!identity.equals(store.sourcePairingFingerprint())
                || !requested.optString("startup").equals(launcher.getBootPackage())) {
            throw new RetryableIOException("信号源或开机设置已变化，请重新读取", false);
        }
        if (enable && (target == null || !target.isEnabled(context) || !launcher.isHdmiTested())) {
            throw new RetryableIOException("请先在电视上测试并确认信号源", false);
        }
        launcher.setBootHdmi(enable);
        return reporter.toSignalJson();
    }
}
