/*
 * Callable that runs one shell command through the AdbLink's session and returns the result. It
 * first makes sure the session is connected, then stops if the thread was interrupted, if the
 * optional request has left the DISPATCHING status, or if the session belongs to a different
 * Android user than this process. Direct calls go straight to exec; other calls must match a fixed
 * set of dumpsys, am and logcat commands, and their text output is scanned for permission and
 * unknown-service messages, which become exceptions.
 */
package app.ui;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

public final class DiagnosticQuery implements Callable {
    public final AdbLink holder;
    public final PairingRequest state;
    public final boolean direct;
    public final String command;

    public DiagnosticQuery(AdbLink holder, PairingRequest state, boolean direct, String command) {
        this.holder = holder;
        this.state = state;
        this.direct = direct;
        this.command = command;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws IOException {
        AdbLink holder = this.holder;
        PairingRequest state = this.state;
        boolean direct = this.direct;
        String command = this.command;
        ((AdbSession) holder.session).ensureConnected();
        // A null state skips the status check, so only thread interruption can cancel the call
        // then.
        if (Thread.currentThread().isInterrupted() || state != null && !"DISPATCHING".equals(state.status)) {
            throw new CancellationException();
        }
        // the session is bound to the Android user it was opened for
        if (((AdbSession) holder.session).userId != android.os.Process.myUid() / 100000) {
            throw new IllegalStateException("\u5f53\u524d\u7528\u6237\u5df2\u53d8\u5316");
        }
        AdbSession session = (AdbSession) holder.session;
        // Direct mode skips both the allowlist and the output checks below.
        if (direct) {
            return session.exec(command);
        }
        // Matching is by exact string, so any extra space, flag or argument makes the command
        // unsupported.
        if (!Arrays.asList(new String[]{"dumpsys activity activities", "dumpsys window windows", "dumpsys activity top",
                "dumpsys tv_input", "dumpsys hdmi_control", "dumpsys -l", "am help", "logcat --help",
                "logcat -d -t 200 -v threadtime ActivityManager:I ActivityTaskManager:I TvInputManagerService:I HdmiControlService:I *:S"})
                .contains(command)) {
            throw new IllegalArgumentException("Unsupported input diagnostic query");
        }
        String output = session.run(524288, 20000, command);
        if (output.contains("Permission Denial") || output.contains("Permission denied")) {
            throw new SecurityException("Input query restricted");
        }
        if (output.contains("Can't find service") || output.startsWith("Unknown command")) {
            throw new WallpaperIoException("Input query unsupported", null);
        }
        return output;
    }
}
