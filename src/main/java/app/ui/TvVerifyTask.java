/*
 * Runs on a phone task source. It either records the user's confirmed result or has the TV desktop
 * checked in manage or normal mode through the shared TvClient, posting progress before and after.
 * Failures inside the work become retryable errors carrying the client's message.
 */
package app.ui;

import android.content.Context;

import app.dispatch.StatusReporter;

import java.io.InterruptedIOException;

import org.json.JSONObject;

/** Records the user's confirmation or checks the TV desktop, reporting progress to the source. */
public final class TvVerifyTask implements AdbCommand {
    public final StatusReporter host;
    public final boolean userConfirmed;
    public final String deviceId;
    public final JSONObject resultJson;
    public final String sessionKey;
    public final String mode;

    public TvVerifyTask(StatusReporter host, boolean userConfirmed, String deviceId, JSONObject resultJson,
            String sessionKey, String mode) {
        this.host = host;
        this.userConfirmed = userConfirmed;
        this.deviceId = deviceId;
        this.resultJson = resultJson;
        this.sessionKey = sessionKey;
        this.mode = mode;
    }

    @Override public final JSONObject execute2(PhoneTask source) throws RetryableIOException, InterruptedIOException {
        StatusReporter controller = host;
        boolean userConfirmed = this.userConfirmed;
        String deviceId = this.deviceId;
        JSONObject result = this.resultJson;
        String sessionKey = this.sessionKey;
        String mode = this.mode;
        // The interrupt check runs outside the try, so an InterruptedIOException propagates as is
        // instead of being wrapped.
        source.checkNotInterrupted();
        // Cancellation is switched off only after the interrupt check, so an interruption that
        // arrives before this point is still honored.
        source.cancellable = false;
        source.updateProgress(userConfirmed ? "正在记录用户确认结果" : "正在核对并处理电视桌面", -1);
        try {
            TvClient desktop = TvClient.getInstance((Context) controller.context);
            // userConfirmed takes precedence, and mode is read only when it is false. Only
            // "manage" passes true, and a null mode throws inside the try and is wrapped.
            JSONObject completed = userConfirmed
                    ? desktop.runMatch(deviceId, result.optString("result"), sessionKey,
                            new CallableTask2(7, source))
                    : mode.equals("manage")
                    ? desktop.runJson(deviceId, sessionKey, new CallableTask2(7, source), true)
                    : desktop.runJson(deviceId, sessionKey, new CallableTask2(7, source), false);
            source.updateProgress(userConfirmed
                    ? "已记录用户确认的实际结果"
                    : completed.optString("message", "请核对电视画面和 HOME 行为"), 100);
            ((ActionRunnable9) controller.settings).run();
            return completed;
        } catch (Exception exception) {
            // Every exception from the client or the callback is rethrown as a
            // RetryableIOException flagged true, with TvClient's message for it.
            throw new RetryableIOException(TvClient.errorMessage(exception), true);
        }
    }

}
