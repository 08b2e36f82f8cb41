/*
 * Refreshes a remote-access panel from RemoteNodeBridge.statusJson each time it runs: status text,
 * button labels and enabled states, a login QR code, and an approval sheet for a pending phone
 * request. The one-element arrays are mutable slots shared with whoever builds this runnable, so
 * their values survive between runs. They let the QR code redraw only for a new login URL and let
 * each request ticket raise its sheet only once.
 */
package app.ui;

import android.app.Dialog;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.RemoteNodeBridge;

import java.util.Objects;

public final class StatusRefresher implements Runnable {

    public final TextView statusView;

    public final AlphaFadeView remoteToggle;

    public final AlphaFadeView enableButton;

    public final AlphaFadeView runningButton;

    public final String[] lastAuthUrl;

    public final RoundedImageView qrRenderer;

    public final TextView qrHint;

    public final String[] lastTicket;

    public final AppManagementActivity activity;

    public final Dialog[] dialogHolder;

    public StatusRefresher(TextView statusView, AlphaFadeView remoteToggle, AlphaFadeView enableButton, AlphaFadeView runningButton, String[] lastAuthUrl, RoundedImageView qrRenderer, TextView qrHint, String[] lastTicket, AppManagementActivity activity, Dialog[] dialogHolder) {
        this.statusView = statusView;
        this.remoteToggle = remoteToggle;
        this.enableButton = enableButton;
        this.runningButton = runningButton;
        this.lastAuthUrl = lastAuthUrl;
        this.qrRenderer = qrRenderer;
        this.qrHint = qrHint;
        this.lastTicket = lastTicket;
        this.activity = activity;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void run() {
        TextView statusView = this.statusView;
        AlphaFadeView remoteToggle = this.remoteToggle;
        AlphaFadeView enableButton = this.enableButton;
        AlphaFadeView runningButton = this.runningButton;
        String[] lastAuthUrl = this.lastAuthUrl;
        RoundedImageView qrRenderer = this.qrRenderer;
        TextView qrHint = this.qrHint;
        String[] lastTicket = this.lastTicket;
        AppManagementActivity activity = this.activity;
        Dialog[] dialogHolder = this.dialogHolder;
        String state = RemoteNodeBridge.statusJson.optString("state", "OFF");
        // The message key wins when present. Otherwise a default is chosen by state, and for any
        // other state by whether the service is active.
        String message = RemoteNodeBridge.statusJson.optString("message", state.equals("Running") ? "节点在线  管理授权待核对" : state.equals("NeedsLogin") ? "等待登录" : state.equals("NeedsMachineAuth") ? "等待网络审批" : RemoteNodeBridge.serviceActive ? "正在连接" : "已暂停");
        statusView.setText(message);
        String toggleText;
        if (RemoteNodeBridge.serviceActive)
            toggleText = "暂停远程访问";
        else
            toggleText = "开启远程访问";
        remoteToggle.setText(toggleText);
        // enableButton follows serviceActive, and runningButton is enabled only in the Running
        // state.
        enableButton.setEnabled(RemoteNodeBridge.serviceActive);
        android.widget.TextView text = runningButton;
        boolean running = state.equals("Running");
        text.setEnabled(running);
        String authUrl = RemoteNodeBridge.statusJson.optString("authUrl");
        // optString returns an empty string for a missing authUrl, so a missing key means no QR
        // update. An invalid URL, or the URL already shown, is skipped too.
        if (!authUrl.isEmpty()) {
            boolean validLoginUrl = RemoteNodeBridge.isValidLoginUrl(authUrl);
            if (validLoginUrl && !authUrl.equals(lastAuthUrl[0])) {
                lastAuthUrl[0] = authUrl;
                RemoteNodeBridge.showQrCode(qrRenderer, authUrl, qrHint, "扫码登录电视节点，登录后再显示绑定二维码。");
            }
        }
        org.json.JSONArray requests = RemoteNodeBridge.statusJson.optJSONArray("requests");
        // Only the first pending request is considered; with none, the run ends here.
        if (requests == null || requests.length() <= 0)
            return;
        org.json.JSONObject request = requests.optJSONObject(0);
        String ticket = request.optString("ticket");
        // A ticket equal to the last one shown is skipped, so repeated runs do not stack sheets
        // for the same request.
        if (!ticket.equals(lastTicket[0])) {
            lastTicket[0] = ticket;
            Objects.requireNonNull(activity);
            SheetDialog dialog = new SheetDialog(activity, "允许此手机远程访问？", null);
            dialogHolder[0] = dialog.dialog;
            String requestName = request.optString("name");
            String fingerprint = request.optString("fingerprint");
            // Shows at most the first 12 characters of the fingerprint: a 40-character value shows
            // 12, and an 8-character one shows all 8.
            int fingerprintLength = Math.min(12, request.optString("fingerprint").length());
            String fingerprintPreview = fingerprint.substring(0, fingerprintLength);
            String body = requestName + "\n身份 " + fingerprintPreview + "\n仅允许绑定后的管理通道，ADB仍需单独授权。";
            dialog.addMessage(body);
            String allowLabel = "允许";
            String denyLabel = "拒绝";
            // Both buttons carry the ticket; DismissTask mode 0 is used for allow and mode 1 for
            // deny, and focus starts on allow.
            AlphaFadeView allowButton = dialog.addButtonToBar(allowLabel, new DismissTask(dialog, ticket, 0));
            dialog.addButtonToBar(denyLabel, new DismissTask(dialog, ticket, 1));
            dialog.show(allowButton);
        }
    }
}
