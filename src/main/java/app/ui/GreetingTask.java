package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

/**
 * One Runnable for the greeting dialog's actions. kind 0 saves, 1 reconnects the phone, 2 leaves
 * phone input, 3 refocuses the avatar button, 5 toggles the phone panel, 6 opens the avatar
 * picker, 7 removes the avatar, and 4 or any other value dismisses.
 */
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
            // While saving is set, repeat presses do nothing.
            if (!owner.saving) {
                String greeting = owner.greetingInput.getText().toString();
                // length() counts UTF-16 units, so a character outside the BMP counts as two. A
                // 9-unit greeting is rejected.
                if (greeting.length() > 8) {
                    owner.statusText.setText(owner.text("问候语最多8个字",
                            "Greeting is limited to 8 characters"));
                    owner.statusText.setVisibility(View.VISIBLE);
                    owner.greetingInput.requestFocusFromTouch();
                } else if (owner.showAvatar && owner.avatarFile == null) {
                    owner.statusText.setText(owner.text("请先上传头像，或关闭显示头像",
                            "Upload an avatar, or turn off Show avatar"));
                    owner.statusText.setVisibility(View.VISIBLE);
                    owner.avatarButton.requestFocusFromTouch();
                } else {
                    owner.closePhoneInput(false);
                    owner.avatarPicker.close();
                    // saving is set and the dialog made non-cancelable before the task is queued,
                    // so the sheet cannot be dismissed mid-save.
                    owner.saving = true;
                    owner.sheet.dialog.setCancelable(false);
                    owner.statusText.setText(owner.text("正在保存…", "Saving…"));
                    Toaster.applyStatusIcon(owner.statusText, 3);
                    owner.statusText.setVisibility(View.VISIBLE);
                    owner.refreshState();
                    // Copied into locals so the background task saves the values as they were at
                    // the press.
                    File avatar = owner.avatarFile;
                    boolean avatarDirty = owner.avatarDirty;
                    boolean showAvatar = owner.showAvatar;
                    owner.executor.execute(new SaveGreetingTask(owner, avatar, avatarDirty, greeting, showAvatar));
                }
            }
            return;
        }
        case 1:
            this.owner.connectPhone();
            return;
        case 2: {
            GreetingDialog owner = this.owner;
            owner.closePhoneInput(false);
            owner.phoneButton.requestFocusFromTouch();
            return;
        }
        case 3: {
            GreetingDialog owner = this.owner;
            if (owner.sheet != null && !owner.saving) {
                owner.avatarButton.requestFocusFromTouch();
            }
            return;
        }
        case 4:
            this.owner.sheet.dialog.dismiss();
            return;
        case 5: {
            // 打开或关闭手机扫码输入面板
            GreetingDialog owner = this.owner;
            UiKit ui = owner.ui;
            if (owner.phonePanel != null) {
                owner.closePhoneInput(false);
            } else {
                // Other input modes are cleared before the panel is built.
                owner.resetInputState();
                owner.avatarPicker.close();
                owner.phonePanel = ui.horizontalRow();
                owner.phonePanel.setPadding(ui.dp(13.44F), ui.dp(13.44F), ui.dp(13.44F), ui.dp(13.44F));
                owner.phonePanel.setBackgroundDrawable(ui.roundedBackground(12.0F, 234881023, 234881023, 536870911));
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
                panelParams.topMargin = ui.dp(10.56F);
                panelParams.bottomMargin = ui.dp(14.4F);
                owner.content.addView(owner.phonePanel, panelParams);
                owner.qrView = new QrCodeView(ui, ui.palette);
                owner.qrView.setContentDescription(owner.text("问候语手机输入二维码",
                        "Greeting phone input QR code"));
                owner.qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                owner.qrView.setPadding(ui.dp(4.0F), ui.dp(4.0F), ui.dp(4.0F), ui.dp(4.0F));
                owner.phonePanel.addView(owner.qrView, new LinearLayout.LayoutParams(ui.dp(86.4F), ui.dp(86.4F)));
                ViewGroup column = ui.verticalGroup();
                // Width 0 with weight 1 gives the column all space left beside the QR code.
                LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                columnParams.leftMargin = ui.dp(19.2F);
                owner.phonePanel.addView(column, columnParams);
                column.addView(ui.titleText(owner.text("手机扫码输入问候语",
                        "Scan to enter a greeting"), 14));
                column.addView(owner.phoneStatusText = ui.labelText("", 11));
                column.addView(owner.phoneAddressText = ui.titleText("", 12));
                column.addView(owner.phoneHintText = ui.labelText(owner.text("同一局域网连接  接收后仍需保存",
                        "Same local network  Save after receiving"), 11));
                ViewGroup buttons = ui.horizontalRow();
                column.addView(buttons);
                buttons.addView(owner.reconnectButton = owner.createButton(owner.text("重新连接", "Reconnect"),
                        "greeting-reconnect", new GreetingTask(owner, 1), false),
                        new LinearLayout.LayoutParams(-2, ui.dp(34.56F)));
                buttons.addView(owner.backButton = owner.createButton(owner.text("返回编辑", "Back to edit"),
                        "greeting-phone-back", new GreetingTask(owner, 2), false),
                        new LinearLayout.LayoutParams(-2, ui.dp(34.56F)));
                // Explicit focus links let D-pad navigation move between the phone button, these
                // two buttons and the confirm button.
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
            owner.resetInputState();
            owner.closePhoneInput(false);
            AvatarPicker picker = owner.avatarPicker;
            LinearLayout avatarArea = owner.avatarArea;
            GreetingTask focusAvatar = new GreetingTask(owner, 3);
            // A panel is built only when none is open, so repeat presses do not stack panels.
            if (picker.panel == null) {
                picker.dismissed = false;
                picker.panel = new AvatarPickerPanel(picker, avatarArea, focusAvatar);
                picker.panel.firstButton.requestFocusFromTouch();
                picker.start();
            }
            return;
        }
        case 7: {
            // 移除头像
            GreetingDialog owner = this.owner;
            owner.avatarPicker.close();
            owner.clearAvatarPreview();
            owner.avatarFile = null;
            // Turning showAvatar off too lets a later save pass the avatar check.
            owner.showAvatar = false;
            owner.statusText.setVisibility(View.GONE);
            owner.refreshState();
            owner.confirmButton.requestFocusFromTouch();
            return;
        }
        default:
            this.owner.sheet.dialog.dismiss();
            return;
        }
    }
}
