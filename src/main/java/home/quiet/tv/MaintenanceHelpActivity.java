package home.quiet.tv;

import com.google.zxing.common.BitMatrix;

import app.ui.AlphaFadeView;
import app.ui.ComponentChecker;
import app.ui.DefaultHomeState;
import app.ui.DesktopBackupManager;
import app.ui.DeviceRules;
import app.ui.DialogDismissTask2;
import app.ui.GuardStatus;
import app.ui.HomeGuardController;
import app.ui.LoadTask2;
import app.ui.MaintenanceHelpAction;
import app.ui.HostActivity;
import app.ui.QuietTvUtils;
import app.ui.RoundedImageView;
import app.ui.SheetDialog;
import app.ui.SystemCompat;

import com.google.zxing.WriterException;
import com.google.zxing.EncodeHintType;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.io.IOException;
import java.util.Collections;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;

public final class MaintenanceHelpActivity extends HostActivity {
    /**
     * These indexes follow the order of actionButtons: home, pause, restore, export.
     */
    private static final int INDEX_HOME = 0;
    private static final int INDEX_PAUSE = 1;
    private static final int INDEX_RESTORE = 2;
    private static final int INDEX_EXPORT = 3;

    public TextView statusText;
    public TextView nextStepText;
    public Bitmap qrBitmap;
    public AlphaFadeView homeButton;
    public Button[] actionButtons;

    /**
     * Returns an intent for choosing the default home, or null. Any runtime failure also yields
     * null, and the choose-home button is hidden in that case.
     */
    public static Intent findHomeSettingsIntent(Context context) {
        try {
            DeviceRules.loadDeviceRules(context);
            PackageManager pm = context.getPackageManager();
            Intent intent;
            try {
                // From API 29 the role request is tried first. If it is missing or does not
                // resolve, the generic home settings screen is used instead.
                intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? SystemCompat.createHomeRoleIntent(context) : null;
                if (intent != null && intent.resolveActivity(pm) == null) intent = null;
                if (intent == null) {
                    intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                    if (intent.resolveActivity(pm) == null) intent = null;
                }
            } catch (RuntimeException ignored) {
                intent = null;
            }
            if (intent == null) return null;
            ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
            // Even an intent that resolves is rejected unless its target component passes the
            // validity check.
            if (resolved == null || resolved.activityInfo == null
                    || !ComponentChecker.isComponentValid(context,
                    new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name))) {
                return null;
            }
            return intent;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The pause must be saved before anything else. If saving fails, an IOException is thrown and
     * nothing has been changed.
     */
    public static String restoreHomeMessage(Context context, boolean openRestoredHome)
            throws IOException {
        HomeGuardController controller = new HomeGuardController(context, true, 1);
        String pauseMsg = "用户从帮助页暂停接管";
        if (!controller.pauseGuard(pauseMsg)) {
            throw new IOException("暂停未保存，当前设置保持原样，请重试");
        }
        // A pause that is still pending is not confirmed, so no home is opened.
        if (controller.prefs.getBoolean("proxyPausePending", false)) {
            return "接管暂停尚未确认，请通过电脑恢复。";
        }
        if (!openRestoredHome) return "已暂停自动接管，系统默认桌面保持当前设置。";
        try {
            DesktopBackupManager backupStore =
                    new DesktopBackupManager(context, 6);
            String component = DeviceMaintenanceReceiver.getOriginalHome(context);
            DefaultHomeState current = backupStore.inspectHome();
            // An empty or unlaunchable original home record ends with the message below. The pause
            // still stands.
            if (!component.isEmpty() && backupStore.isLaunchableHome(component, true)) {
                // If the original home is already the enabled default, launching it is enough and
                // settings are skipped.
                if (current.enabled && component.equals(current.homeComponent)) {
                    Intent launch = new Intent(Intent.ACTION_MAIN);
                    launch.setComponent(ComponentName.unflattenFromString(component));
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                    return "已暂停接管并打开原桌面，请核对实际 HOME 行为。";
                }
                Intent settings = new Intent(Settings.ACTION_HOME_SETTINGS);
                // A non-activity context needs NEW_TASK to start an activity.
                if (!(context instanceof Activity)) settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (QuietTvUtils.launchExternal(context, "maintenance.restore", settings)) {
                    return "已暂停接管并请求打开系统选择，请完成默认桌面设置后核对 HOME 行为。";
                }
                // If the settings screen cannot be dispatched, the original home is opened
                // directly. The system default stays unchanged.
                Intent launch = new Intent(Intent.ACTION_MAIN);
                launch.setComponent(ComponentName.unflattenFromString(component));
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
                return "已暂停并打开原桌面，默认桌面仍需通过电脑恢复。";
            }
            return "已暂停接管，原桌面记录缺失或暂不可用，请通过电脑恢复。";
        } catch (Exception ignored) {
            return "已暂停接管，恢复未完成，请通过电脑继续。";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView mobileSubtitle = (TextView) headerLayout.getChildAt(1);
                mobileSubtitle.setText("设为桌面与恢复");

        LinearLayout content = createRow();
        content.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        rowParams.topMargin = toPixels(28);
        mainLayout.addView(content, rowParams);

        LinearLayout left = createColumn();
        content.addView(left, new LinearLayout.LayoutParams(0, -1, 1f));

        statusText = createTextView("", 22);
                statusText.setTag("takeover-status");
        left.addView(statusText);
        addSpacer(left, 12f);
        nextStepText = createDimmedText("", 14);
                        nextStepText.setTag("takeover-next");
        left.addView(nextStepText);
        addSpacer(left, 22f);
        homeButton = createButton("选择系统默认桌面", new MaintenanceHelpAction(this, INDEX_HOME));
                homeButton.setTag("choose-home");
        left.addView(homeButton, new LinearLayout.LayoutParams(-1, toPixels(42)));
        addSpacer(left, 10f);
        AlphaFadeView pauseButton = createButton("暂停桌面接管", new MaintenanceHelpAction(this, INDEX_PAUSE));
        left.addView(pauseButton, new LinearLayout.LayoutParams(-1, toPixels(42)));
        addSpacer(left, 10f);
        AlphaFadeView restoreButton = createButton("恢复原桌面", new MaintenanceHelpAction(this, INDEX_RESTORE));
        left.addView(restoreButton, new LinearLayout.LayoutParams(-1, toPixels(42)));
        addSpacer(left, 10f);
        AlphaFadeView exportButton = createButton("导出诊断", new MaintenanceHelpAction(this, INDEX_EXPORT));
        left.addView(exportButton, new LinearLayout.LayoutParams(-1, toPixels(42)));

        LinearLayout right = createColumn();
        right.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(toPixels(300), -1);
        rightParams.leftMargin = toPixels(36);
        content.addView(right, rightParams);
        right.addView(createTextView("通过电脑配置", 20));
        addSpacer(right, 12f);
        try {
            // Each module is drawn one pixel in a 384×384 bitmap, row-major: index = y*384 + x.
            // The view then scales it to 194dp.
            int size = 384;
            BitMatrix matrix = new QRCodeWriter().encode(
                    "https://docs.example/quiet-tv/", BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.MARGIN, 2));
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
            qrBitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
            RoundedImageView qrView = new RoundedImageView(this, uiScale);
            qrView.setImageBitmap(qrBitmap);
            qrView.setContentDescription("电脑配置说明二维码");
            right.addView(qrView, new LinearLayout.LayoutParams(toPixels(194), toPixels(194)));
        } catch (WriterException ignored) {
            right.addView(createDimmedText("请在电脑上打开下方网址", 14));
        }
        addSpacer(right, 10f);
        right.addView(createCenteredText("扫码查看说明，在电脑上将请求复制给 AI 助手。", 14));
        addSpacer(right, 10f);
        right.addView(createCenteredText("https://docs.example/quiet-tv/", 11));

        View title = headerLayout.getChildAt(0);
        // The title and buttons need generated ids, because refreshStatus links focus by id.
        title.setId(View.generateViewId());
        actionButtons = new Button[]{homeButton, pauseButton, restoreButton, exportButton};
        for (View action : actionButtons) {
            action.setId(View.generateViewId());
            action.setFocusableInTouchMode(true);
        }
        // refreshStatus decides whether the home button is visible, so it must run before initial
        // focus is chosen.
        refreshStatus();
        (homeButton.getVisibility() == View.VISIBLE ? homeButton : pauseButton).requestFocus();
    }

    /**
     * Links focus from the title down through the visible buttons only. Left and right point back
     * to the same button. The last button's down also points to itself, so D-pad focus stays
     * inside the column.
     */
    public void refreshStatus() {
        GuardStatus current = GuardStatus.currentStatus(this);
        statusText.setText(current.title);
        nextStepText.setText(current.next);
        homeButton.setVisibility(findHomeSettingsIntent(this) != null ? View.VISIBLE : View.GONE);
        View previous = headerLayout.getChildAt(0);
        for (View button : actionButtons) {
            if (button.getVisibility() != View.VISIBLE) continue;
            previous.setNextFocusDownId(button.getId());
            button.setNextFocusUpId(previous.getId());
            button.setNextFocusLeftId(button.getId());
            button.setNextFocusRightId(button.getId());
            previous = button;
        }
        previous.setNextFocusDownId(previous.getId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status and home-button visibility are rebuilt on return, for example after leaving
        // system settings.
        refreshStatus();
    }

    /**
     * The restore flag picks the wording and is passed to the continue task. Cancel is the button
     * handed to show.
     */
    public void showConfirmDialog(boolean restore) {
        SheetDialog sheet = new SheetDialog(this, restore ? "恢复原桌面？" : "暂停桌面接管？", null);
        sheet.addMessage(restore
                ? "先暂停自动接管，再打开原桌面或系统默认桌面设置。"
                : "暂停后不再自动返回 Quiet TV，系统默认桌面保持当前设置。");
        AlphaFadeView cancel = sheet.addButtonToBar("取消",
                new DialogDismissTask2(sheet.dialog, 0));
        sheet.addButtonToBar("继续", new LoadTask2(this, sheet, restore, 10));
        sheet.show(cancel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycled once and nulled, so the bitmap is never recycled twice.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

}
