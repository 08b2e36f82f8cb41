/*
 * Turns one component's status, a JSONObject from ComponentManager.describeComponent(kind), into
 * the state of a settings row each time the listener fires. onChanged sets the progress text and
 * icon, the message line, the progress bar, the main button's label and enabled state, and the
 * secondary button. It then links D-pad focus between the three buttons according to which are
 * enabled. composeErrorText maps raw status messages to short text in the activity's language. All
 * views are fixed in the constructor, and every update reads fresh status.
 */
package app.ui;

import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.components.ComponentListener;
import app.components.ComponentManager;

import home.quiet.tv.AppManagementActivity;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class ComponentRowBinder implements ComponentListener {
    public final ComponentManager store;
    /**
     * "weather" selects the weather labels and the uninstall rule for the secondary button; any
     * other value gets the remote-component wording.
     */
    public final String kind;
    public final TextView progressText;
    public final AppManagementActivity activity;
    public final TextView messageView;
    public final ProgressBar progressBar;
    public final AlphaFadeView actionButton;
    public final AlphaFadeView secondaryButton;
    /**
     * Only used here as a focus target when the other buttons are disabled.
     */
    public final AlphaFadeView weatherSettingsButton;

    public ComponentRowBinder(ComponentManager store, String kind, TextView progressText,
                       AppManagementActivity activity, TextView messageView, ProgressBar progressBar,
                       AlphaFadeView actionButton, AlphaFadeView secondaryButton,
                       AlphaFadeView weatherSettingsButton) {
        this.store = store; this.kind = kind; this.progressText = progressText;
        this.activity = activity; this.messageView = messageView; this.progressBar = progressBar;
        this.actionButton = actionButton; this.secondaryButton = secondaryButton;
        this.weatherSettingsButton = weatherSettingsButton;
    }

    @Override public final void onChanged() {
        // optString and optBoolean give "" and false for absent keys, so a status without "state"
        // counts as idle and matches none of the named states.
        JSONObject status = store.describeComponent(kind);
        boolean active = Arrays.asList("checking", "downloading", "verifying")
                .contains(status.optString("state"));
        long total = status.optLong("totalBytes"), downloaded = status.optLong("downloadedBytes");
        // Byte counts are appended only while a job is active and the total is known, as two
        // spaces then "downloaded / total" in short size units.
        progressText.setText(QuietTvUtils.describeWeatherState(status) + (active && total > 0
                ? "  " + Formatter.formatShortFileSize(activity, downloaded)
                        + " / " + Formatter.formatShortFileSize(activity, total) : ""));
        // Order matters: active or removing wins first, so a ready component being re-checked
        // shows code 3, not 1; then ready gives 1, failed or remove_failed gives 2, anything else
        // 4.
        Toaster.applyStatusIcon(progressText,
                active || status.optString("state").equals("removing") ? 3
                        : status.optBoolean("ready") ? 1
                        : status.optString("state").equals("failed")
                                || status.optString("state").equals("remove_failed")
                        ? 2 : 4);

        // During removal the raw message is shown; otherwise text is composed only for a supported
        // component with no pending update, else empty.
        String rawMessage = status.optString("state").equals("removing")
                || status.optString("state").equals("remove_failed") ? status.optString("message")
                : status.optBoolean("supported") && !status.optBoolean("updatePending") ? composeErrorText(status) : "";
        messageView.setText(rawMessage);
        // Visibility follows the text just set, so an empty string from composeErrorText hides the
        // line.
        messageView.setVisibility(messageView.length() == 0 ? View.GONE : View.VISIBLE);
        boolean removing = status.optString("state").equals("removing");
        progressBar.setVisibility(active || removing ? View.VISIBLE : View.GONE);
        // A total of 0 means the size is unknown, so the bar spins; the guard below also avoids
        // dividing by zero, e.g. 3,000,000 of 12,000,000 bytes gives 25.
        progressBar.setIndeterminate(removing || total == 0);
        if (total > 0) progressBar.setProgress((int) (downloaded * 100 / total));

        // A "missing" component offers retry only when it carries a message, i.e. an earlier
        // attempt reported something.
        boolean canRetry = status.optString("state").equals("failed")
                || status.optString("state").equals("cancelled")
                || (status.optString("state").equals("missing") && !status.optString("message").isEmpty());
        boolean supported = status.optBoolean("supported") && !removing
                && !status.optString("state").equals("remove_failed");
        actionButton.setEnabled(supported);
        // Label precedence is cancel while active, then update check when ready, then retry, then
        // the first-download text chosen by kind.
        actionButton.setText(active ? (activity.useChineseText ? "取消下载" : "Cancel download")
                : status.optBoolean("ready") ? (activity.useChineseText ? "检查组件更新" : "Check component update")
                : canRetry ? (activity.useChineseText ? "重试下载" : "Retry download")
                : kind.equals("weather")
                ? (activity.useChineseText ? "下载天气资源" : "Download weather resources")
                : (activity.useChineseText ? "下载组网组件" : "Download remote component"));
        // For weather the button is usable when uninstall is allowed and nothing is running; for
        // other kinds it needs a ready component with no pending update.
        boolean weatherMgmt = kind.equals("weather")
                ? status.optBoolean("canUninstall") && !active && !removing
                : status.optBoolean("ready") && !status.optBoolean("updatePending");
        secondaryButton.setEnabled(weatherMgmt);
        // Each link skips a disabled button; action's left link and the settings button's last
        // fallback point to themselves so focus stays put.
        secondaryButton.setNextFocusRightId(actionButton.isEnabled() ? actionButton.getId() : weatherSettingsButton.getId());
        actionButton.setNextFocusLeftId(secondaryButton.isEnabled() ? secondaryButton.getId() : actionButton.getId());
        weatherSettingsButton.setNextFocusDownId(actionButton.isEnabled() ? actionButton.getId()
                : secondaryButton.isEnabled() ? secondaryButton.getId() : weatherSettingsButton.getId());
        // A button disabled while focused would strand D-pad focus, so focus moves to the action
        // button, or to weather settings if that is disabled too.
        if (secondaryButton.hasFocus() && !secondaryButton.isEnabled()) {
            (actionButton.isEnabled() ? actionButton : weatherSettingsButton).requestFocus();
        }
    }

    private String composeErrorText(JSONObject status) {
        boolean active = Arrays.asList("checking", "downloading", "verifying")
                .contains(status.optString("state"));
        String text = status.optString("message");
        String lower = text.toLowerCase(Locale.ROOT);
        // While a job runs, only progress notes containing the Chinese words for switch, retry or
        // continue are shown; other in-flight messages are hidden.
        if (active) return text.contains("切换") || text.contains("重试") || text.contains("继续") ? text : "";
        // Checks run on the lower-cased text in order, so a message mentioning both a timeout and
        // ssl is reported as a timeout.
        if (lower.contains("timeout") || lower.contains("timed out") || lower.contains("failed to connect")) {
            return activity.useChineseText ? "网络连接超时，请稍后重试" : "The connection timed out. Please try again.";
        }
        if (lower.contains("unable to resolve") || lower.contains("unknownhost")) {
            return activity.useChineseText ? "无法连接下载服务，请检查网络" : "Cannot reach the download service. Check your connection.";
        }
        if (lower.contains("ssl") || lower.contains("certificate") || lower.contains("trust anchor")) {
            return activity.useChineseText ? "无法建立安全连接，请检查电视时间和网络"
                    : "Cannot establish a secure connection. Check the TV clock and network.";
        }
        // No message, or a user cancel, is not an error, so a next-step hint for this kind is
        // shown instead.
        if (text.isEmpty() || status.optString("state").equals("cancelled")) {
            return kind.equals("weather")
                    ? (activity.useChineseText ? "下载完成后，选择“随天气变化”" : "After downloading, select Follow weather.")
                    : (activity.useChineseText ? "组件就绪后继续登录与绑定" : "Sign in and bind after downloading.");
        }
        // A message with any CJK ideograph (U+4E00 to U+9FFF) is already readable and passes
        // through; (?s) lets it span lines. Other text gets the generic failure line.
        return text.matches("(?s).*[\\u4e00-\\u9fff].*")
                ? text : (activity.useChineseText ? "下载失败，请检查网络后重试"
                        : "Download failed. Check your connection and try again.");
    }
}
