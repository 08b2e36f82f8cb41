/*
 * Shows a tappable card with a QR code and status line for linking a phone's web page to child
 * mode, plus a sheet of phone connections. refresh reads the PairingManager state, writes the
 * status text, and either clears the QR image or, when the connection URL changed, hands a new
 * render to a single background thread tagged with a generation number. cleanup stops refreshes,
 * detaches the listener and receiver, dismisses the sheet and frees the bitmap. The fields active,
 * generation and lastUrl are shared by these methods to drop stale work and skip repeat renders.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ScreenOffReceiver;
import app.core.StatusCodes;
import app.core.TaskRunnable;
import app.io.CancelCheck;

public final class ChildQrCard {
    public final HostActivity activity;
    public final CancelCheck owner;
    public final PairingManager cm;
    /**
     * One worker thread, so QR renders run one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LinearLayout card;
    public final RoundedImageView qrImage;
    public final TextView statusText;
    public FocusAwareDialog dialog;
    /**
     * Gate for refresh; cleanup clears it, and nothing in this class sets it.
     */
    public boolean active;
    /**
     * Tracks registration because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public boolean receiverRegistered;
    public Bitmap qrBitmap;
    /**
     * URL of the QR that is shown or being rendered; empty means none, so the next available state
     * always triggers a render.
     */
    public String lastUrl = "";
    /**
     * Bumped whenever the shown QR is cleared or replaced; volatile so reads on other threads see
     * the latest bump.
     */
    public volatile int generation;
    public final DeferredAction3 statusListener = new DeferredAction3(this, 0);
    public final ScreenOffReceiver stateReceiver = new ScreenOffReceiver(6, this);

    /**
     * Builds the row: a 108dp QR image, then a column of title, hint and statusText that fills the
     * remaining width through weight 1, with a 16dp gap on its left.
     */
    public ChildQrCard(HostActivity activity, CancelCheck owner) {
        this.activity = activity;
        this.owner = owner;
        cm = PairingManager.getInstance(activity);
        card = activity.createRow();
        card.setTag("child-mobile-qr");
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(activity.toPixels(12), activity.toPixels(12), activity.toPixels(12), activity.toPixels(12));
        card.setBackgroundDrawable(activity.createGradientBackground(15, 234881023, 234881023, 536870911));
        qrImage = new RoundedImageView(activity, activity.uiScale);
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrImage.setContentDescription("手机网页儿童模式连接二维码");
        card.addView(qrImage, new LinearLayout.LayoutParams(activity.toPixels(108), activity.toPixels(108)));
        ViewGroup text = activity.createColumn();
        TextView title = createLabel("手机扫码管理儿童模式", 14, -1);
        title.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        text.addView(title);
        text.addView(createLabel("扫码打开网页", 12, -1275068417));
        statusText = createLabel("同一局域网", 11, 1946157055);
        text.addView(statusText);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1);
        textLp.leftMargin = activity.toPixels(16);
        card.addView(text, textLp);
        card.setOnClickListener(new ClickListener(0, this));
        card.setOnTouchListener(new ClickTouchListener(card));
    }

    public void cleanup() {
        active = false;
        // Bumping generation leaves any number captured by an in-flight render behind.
        generation++;
        cm.queued.remove(statusListener);
        if (receiverRegistered) {
            activity.unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
        if (dialog != null) dialog.dismiss();
        // Reset so a later refresh does not skip rendering the same URL again.
        lastUrl = "";
        clearQr();
    }

    public void refresh() {
        if (!active) return;
        String st = cm.getState();
        // An expired code is restarted at once and the state is read again, so the card moves
        // straight to the new state instead of showing the expiry.
        if ("qr-expired".equals(st)) {
            cm.startConnecting();
            st = cm.getState();
        }
        // Only waiting and connected have a usable link; every other state clears the QR below.
        boolean available = "waiting".equals(st) || "connected".equals(st);
        // Example: waiting with saved tokens gives the copy-the-full-URL hint, waiting without
        // tokens gives the first-pairing hint, and any state not listed falls through to the
        // connection-ended prompt.
        String targetStatus = "connected".equals(st) ? "手机已连接"
            : ("waiting".equals(st) ? (cm.prefsStore.hasTokens() ? "扫码或复制完整网址即可连接" : "同一局域网，首次扫码配对")
                : ("starting".equals(st) ? "正在生成二维码…"
                    : ("error".equals(st) ? cm.errorMessage : ("network-changed".equals(st) ? "网络已变化，按确定重新连接" : "连接已结束，按确定重新连接"))));
        statusText.setText(targetStatus);
        card.setContentDescription("手机扫码管理儿童模式  扫码打开网页  " + targetStatus);
        // Only the reconnect prompt takes focus; a shown QR code or a pending one does not.
        card.setFocusable(!available && !"starting".equals(st));
        card.setFocusableInTouchMode(card.isFocusable());
        if (!available) {
            generation++;
            lastUrl = "";
            clearQr();
            return;
        }
        StringBuilder fullUrl = new StringBuilder();
        String base = cm.session != null ? cm.session.connectionLink() : "";
        String next = StatusCodes.appendAndBuild(fullUrl, base, "&tab=child");
        // The same URL as last time keeps the shown or pending QR, so repeated refreshes do not
        // re-render it.
        if (next.equals(lastUrl)) return;
        lastUrl = next;
        // The incremented value is captured for this render only; later bumps by cleanup or
        // another refresh leave it behind.
        final int currentGeneration = ++generation;
        // The old image is dropped right away so the previous link is not shown next to the new
        // status.
        clearQr();
        executor.execute(new TaskRunnable(this, currentGeneration, next, 7));
    }

    public TextView createLabel(String text, float sp, int color) {
        // The size passed here is replaced below by a pixel size from toPixels(sp).
        TextView tv = activity.createTextView(text, 12);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.toPixels(sp));
        tv.setTextColor(color);
        tv.setPadding(0, activity.toPixels(3), 0, activity.toPixels(3));
        return tv;
    }

    public void clearQr() {
        // Detach the drawable first so the view never draws the recycled bitmap, which would
        // throw.
        qrImage.setImageDrawable(null);
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    public void showPhoneList() {
        // An existing sheet is shown again as it was built; its buttons reflect the state when it
        // was first created.
        if (dialog != null) {
            dialog.show();
            return;
        }
        SheetDialog sheet = new SheetDialog(activity, "已连接手机", null);
        dialog = sheet.dialog;
        sheet.addCloseButton("关闭", new DialogDismissTask2(dialog, 0));
        dialog.setOnDismissListener(new DismissHandler3(3, this));
        boolean connected = "connected".equals(cm.getState());
        sheet.addMessage(connected ? "手机网页已连接" : "尚未连接手机网页");
        sheet.addContentButton(connected ? "结束网页连接" : "重新连接网页", new ActionTask2(this, sheet, 2));
        if (cm.prefsStore.hasTokens()) {
            sheet.addContentButton("解除全部网页配对", new ActionTask2(this, sheet, 3));
        }
        try {
            // The helper section appears only when the enabled flag in child-mobile preferences is
            // true; missing means false.
            if (activity.getSharedPreferences("child-mobile", 0).getBoolean("enabled", false)) {
                ChildBridgeServer server = ChildBridgeServer.start(activity);
                JSONArray bindings = server.bindingSummary();
                for (int index = 0; index < bindings.length(); index++) {
                    JSONObject binding = bindings.getJSONObject(index);
                    String bindingId = binding.getString("id");
                    // One revoke button per binding, labelled with its fingerprint and acting on
                    // its id.
                    sheet.addContentButton("撤销手机助手  " + binding.getString("fingerprint"), new RevokeAuthorizationTask(this, server, bindingId, sheet, 1));
                }
                sheet.addContentButton("停止手机助手连接服务", new StopConnectionTask(this, server, sheet, 1));
            }
        } catch (IOException | JSONException exception) {
            sheet.addMessage("手机助手连接状态读取失败");
        }
        sheet.show(null);
    }
}
