/*
 * Runs one maintenance command and returns a JSON reply with a user-facing message. Action 0
 * drives the ADB link by phase: connect, disconnect, or any other phase to re-read the state. Any
 * other action opens the system home-settings screen or handles the pause and restore phases.
 * Every path that does not throw runs the runnable held in context.settings before it builds the
 * reply.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.dispatch.StatusReporter;

import home.quiet.tv.MaintenanceHelpActivity;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class MaintenanceCallable implements Callable {

    public final int action;
    public final StatusReporter contextHolder;
    public final String command;

    public MaintenanceCallable(StatusReporter context, String phase, int actionId) {
        action = actionId;
        contextHolder = context;
        command = phase;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (action) {
            case 0: {
                StatusReporter context = contextHolder;
                String phase = command;
                Context androidContext = (Context) context.context;
                AdbLink link = AdbLink.getInstance(androidContext);
                String message;
                if (phase.equals("connect")) {
                    link.resume();
                    message = "正在连接当前电视，如出现系统调试授权弹窗，请在电视允许。";
                } else if (phase.equals("disconnect")) {
                    ((SharedPreferences) link.prefs).edit().putBoolean("managementPaused", true).apply();
                    ToggleControl connector = (ToggleControl) link.connector;
                    synchronized (connector) {
                        connector.cancelled = true;
                        connector.reset();
                    }
                    message = "已断开连接，自动重连已暂停。";
                } else {
                    // Any phase other than connect or disconnect, including an empty or unknown
                    // one, ends up here.
                    link.restart();
                    message = "已重新读取 ADB 状态。";
                }
                ((ActionRunnable9) context.settings).run();
                return new JSONObject().put("message", message);
            }
            default: {
                StatusReporter context = contextHolder;
                String phase = command;
                Context androidContext = (Context) context.context;
                String message;
                if (phase.equals("system")) {
                    Intent settings = MaintenanceHelpActivity.findHomeSettingsIntent(androidContext);
                    if (settings == null) {
                        // A device with no home-settings screen gets a ValidationException, and
                        // the settings runnable is not run.
                        throw new ValidationException("此电视没有默认桌面选择入口，请沿电视说明通过电脑配置", 0);
                    }
                    settings.addFlags(268435456);
                    boolean opened = QuietTvUtils.launchExternal(androidContext, "phone.home_settings", settings);
                    if (!opened) {
                        throw new ValidationException("默认桌面选择入口不可用", 0);
                    }
                    message = "已打开电视系统选择，请完成后检查实际 HOME 行为";
                } else {
                    // Only "system", "pause" and "restore" are valid for this action; anything
                    // else throws IllegalArgumentException.
                    if (!phase.equals("pause") && !phase.equals("restore")) {
                        throw new IllegalArgumentException();
                    }
                    // The boolean is true for restore and false for pause.
                    message = MaintenanceHelpActivity.restoreHomeMessage(androidContext, phase.equals("restore"));
                }
                ((ActionRunnable9) context.settings).run();
                // Unlike action 0, this reply also carries the state "waitingTelevision".
                return new JSONObject().put("message", message).put("state", "waitingTelevision");
            }
        }
    }
}
