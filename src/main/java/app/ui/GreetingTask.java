/*
 * Runs one action of a greeting dialog, chosen by kind. The actions are: checking and saving the
 * greeting, opening or closing the phone QR input panel, reconnecting, returning to editing,
 * opening the avatar picker, removing the avatar, moving focus, and dismissing the dialog. These
 * actions read and change the dialog's shared fields, such as busy, previewPanel, avatarFile and
 * avatarEnabled, and call refreshState after a change. Cases 5 and 6 create tasks of kinds 1, 2
 * and 3 as callbacks for the buttons and picker they build.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import home.quiet.tv.AppManagementActivity;

import java.io.File;

public final class GreetingTask implements Runnable {
    public final int kind;
    public final GreetingDialog owner;

    public GreetingTask(GreetingDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public void run() {
        switch (kind) {
        case 0: {
            // 校验输入后在后台保存问候语
            GreetingDialog owner = this.owner;
            // While busy is set, repeat presses do nothing.
            if (!owner.busy) {
                String greeting = owner.inputField.getText().toString();
                // length() counts UTF-16 units: eight Chinese characters pass, nine fail, and a
                // character outside the basic plane counts as two.
                if (greeting.length() > 8) {
                    owner.statusText.setText(owner.localize("问候语最多8个字",
                            "Greeting is limited to 8 characters"));
                    owner.statusText.setVisibility(View.VISIBLE);
                    owner.inputField.requestFocusFromTouch();
                } else if (owner.avatarEnabled && owner.avatarFile == null) {
                    owner.statusText.setText(owner.localize("请先上传头像，或关闭显示头像",
                            "Upload an avatar, or turn off Show avatar"));
                    owner.statusText.setVisibility(View.VISIBLE);
                    owner.avatarButton.requestFocusFromTouch();
                } else {
                    owner.resetPreview(false);
                    owner.avatarLoader.hideOverlay();
                    // busy is set and the dialog made non-cancelable before the task is queued,
                    // so the sheet cannot be dismissed mid-save.
                    owner.busy = true;
                    owner.dialog.dialog.setCancelable(false);
                    owner.statusText.setText(owner.localize("正在保存…", "Saving…"));
                    Toaster.applyStatusIcon(owner.statusText, 3);
                    owner.statusText.setVisibility(View.VISIBLE);
                    owner.refreshState();
                    // The file and both flags are copied at press time and handed to
                    // AvatarSaveTask, so later changes to these fields do not change what the task
                    // receives.
                    File avatar = owner.avatarFile;
                    boolean greetingEnabled = owner.greetingEnabled;
                    boolean showAvatar = owner.avatarEnabled;
                    owner.executor.execute(new AvatarSaveTask(owner, avatar, greetingEnabled, greeting, showAvatar));
                }
            }
            return;
        }
        case 1:
            this.owner.connectPhone();
            return;
        case 2: {
            GreetingDialog owner = this.owner;
            owner.resetPreview(false);
            owner.phoneButton.requestFocusFromTouch();
            return;
        }
        case 3: {
            GreetingDialog owner = this.owner;
            // This task is the avatar picker's return callback. It moves focus only while the
            // dialog exists and no save is running.
            if (owner.dialog != null && !owner.busy) {
                owner.avatarButton.requestFocusFromTouch();
            }
            return;
        }
        case 4:
            this.owner.dialog.dialog.dismiss();
            return;
        case 5: {
            // 打开或关闭手机扫码输入面板
            GreetingDialog owner = this.owner;
            AppManagementActivity ui = owner.activity;
            // Pressing again while the panel is shown closes it through resetPreview rather than
            // building a second panel.
            if (owner.previewPanel != null) {
                owner.resetPreview(false);
            } else {
                owner.hideKeyboard();
                owner.avatarLoader.hideOverlay();
                owner.previewPanel = ui.createRow();
                owner.previewPanel.setPadding(ui.toPixels(13.44F), ui.toPixels(13.44F), ui.toPixels(13.44F), ui.toPixels(13.44F));
                owner.previewPanel.setBackgroundDrawable(ui.createGradientBackground(12.0F, 234881023, 234881023, 536870911));
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the panel spans the content
                // width and fits its own height.
                LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
                panelParams.topMargin = ui.toPixels(10.56F);
                panelParams.bottomMargin = ui.toPixels(14.4F);
                owner.content.addView(owner.previewPanel, panelParams);
                owner.avatarImage = new RoundedImageView(ui, ui.uiScale);
                owner.avatarImage.setContentDescription(owner.localize("问候语手机输入二维码",
                        "Greeting phone input QR code"));
                owner.avatarImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                owner.avatarImage.setPadding(ui.toPixels(4.0F), ui.toPixels(4.0F), ui.toPixels(4.0F), ui.toPixels(4.0F));
                owner.previewPanel.addView(owner.avatarImage, new LinearLayout.LayoutParams(ui.toPixels(86.4F), ui.toPixels(86.4F)));
                ViewGroup column = ui.createColumn();
                // Width 0 with weight 1 gives the text column all of the row width left after the
                // image.
                LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                columnParams.leftMargin = ui.toPixels(19.2F);
                owner.previewPanel.addView(column, columnParams);
                column.addView(ui.createTextView(owner.localize("手机扫码输入问候语",
                        "Scan to enter a greeting"), 14));
                column.addView(owner.statusMessage = ui.createDimmedText("", 11));
                column.addView(owner.networkLabel = ui.createTextView("", 12));
                column.addView(owner.hintText = ui.createDimmedText(owner.localize("同一局域网连接  接收后仍需保存",
                        "Same local network  Save after receiving"), 11));
                ViewGroup buttons = ui.createRow();
                column.addView(buttons);
                buttons.addView(owner.reconnectButton = owner.createButton(owner.localize("重新连接", "Reconnect"),
                        "greeting-reconnect", new GreetingTask(owner, 1), false),
                        new LinearLayout.LayoutParams(-2, ui.toPixels(34.56F)));
                buttons.addView(owner.backButton = owner.createButton(owner.localize("返回编辑", "Back to edit"),
                        "greeting-phone-back", new GreetingTask(owner, 2), false),
                        new LinearLayout.LayoutParams(-2, ui.toPixels(34.56F)));
                // Explicit focus links keep D-pad moves predictable. Up goes to the phone button
                // and down goes to confirm. Left and right move between Reconnect and Back.
                owner.backButton.setNextFocusUpId(owner.phoneButton.getId());
                owner.backButton.setNextFocusDownId(owner.confirmButton.getId());
                owner.backButton.setNextFocusLeftId(owner.reconnectButton.getId());
                owner.reconnectButton.setNextFocusRightId(owner.backButton.getId());
                owner.reconnectButton.setNextFocusUpId(owner.phoneButton.getId());
                owner.reconnectButton.setNextFocusDownId(owner.confirmButton.getId());
                owner.refreshState();
                owner.backButton.requestFocusFromTouch();
                owner.connectPhone();
            }
            return;
        }
        case 6: {
            // 打开头像选择面板
            GreetingDialog owner = this.owner;
            owner.hideKeyboard();
            owner.resetPreview(false);
            UploadController picker = owner.avatarLoader;
            LinearLayout avatarArea = owner.avatarArea;
            GreetingTask focusAvatar = new GreetingTask(owner, 3);
            // An open overlay is left as it is, so repeated presses never start a second upload.
            if (picker.overlay == null) {
                // pendingCancel is reset before the new panel starts its upload.
                picker.pendingCancel = false;
                picker.overlay = new AvatarUploadPanel(picker, avatarArea, focusAvatar);
                picker.overlay.backButton.requestFocusFromTouch();
                picker.startUpload();
            }
            return;
        }
        case 7: {
            // 移除头像
            GreetingDialog owner = this.owner;
            owner.avatarLoader.hideOverlay();
            // The stored file is discarded while the reference is still held, and only then
            // cleared.
            owner.discardAvatarFile();
            owner.avatarFile = null;
            // Turning avatarEnabled off too lets a later save pass the avatar check.
            owner.avatarEnabled = false;
            owner.statusText.setVisibility(View.GONE);
            owner.refreshState();
            owner.confirmButton.requestFocusFromTouch();
            return;
        }
        default:
            // Any other kind dismisses the dialog, as case 4 does.
            this.owner.dialog.dialog.dismiss();
            return;
        }
    }
}
