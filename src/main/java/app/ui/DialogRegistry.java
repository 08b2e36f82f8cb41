/*
 * Builds the parental PIN dialog, its on-screen number pad and the recovery-code sheet, and keeps
 * the open dialog for each host in pinDialogs. showPinDialog assembles the parts in a fixed order.
 * First it adds the masked field, then buildKeypad and addHintView below it in the dialog's
 * topBar, then the buttons. Only then does it call linkFocusIds, which needs every key and button
 * to exist and the confirm button's visibility to be final. Both dialogs are put in pinDialogs
 * before they are shown, and dismissPinDialog takes them out. checkChildModeThenPrompt decides
 * whether a package action needs the PIN at all.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.DispatchRunnable;
import app.graphics.DrawableTint;
import compat.IconLoader;

import java.util.Objects;

import java.io.IOException;
import java.util.Collections;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 家长密码、数字键盘与恢复码对话框；按宿主记录当前打开的对话框。 */
public abstract class DialogRegistry {
    /**
     * Keyed by host. The dialog holds its host, so the weak key alone never clears: each host
     * calls dismissPinDialog when destroyed. Holds one dialog per host; put replaces an earlier
     * entry without dismissing it.
     */
    public static final WeakHashMap<HostActivity, Dialog> pinDialogs = new WeakHashMap<>();

    /**
     * Puts a 24dp arrow at the right end of the button, tinted with the button's own text colour
     * list so it follows the text across states. mutate() gives this drawable its own state, so
     * the tint does not reach other drawables loaded from the same icon.
     */
    public static void addArrowIcon(DeviceRules rules, AlphaFadeView button) {
        Drawable arrow = IconLoader.wrap(new VectorIcon("arrow-right")).mutate();
        DrawableTint.applyTint(arrow, button.getTextColors());
        arrow.setBounds(0, 0, rules.dp(24), rules.dp(24));
        button.setCompoundDrawables(null, null, arrow, null);
        button.setCompoundDrawablePadding(rules.dp(12.48f));
        button.addOnLayoutChangeListener(new LayoutChangeListener(button, rules, 0));
    }

    /**
     * Fails on a null host before any view is built. The recovery code is shown as a message line.
     * The 已保存 button only dismisses the dialog; onSaved goes to the dismiss listener, not to the
     * button.
     */
    public static void showRecoveryCodeDialog(HostActivity activity, ChildModeStore store, Runnable onSaved) {
        Objects.requireNonNull(activity);
        SheetDialog dialogHolder = new SheetDialog(activity, "保存家长恢复码", null);
        dialogHolder.addMessage(store.getRecoveryCode());
        dialogHolder.addMessage("请由家长单独保存。忘记密码时需输入此码，恢复页面不会显示。");
        Dialog d = dialogHolder.dialog;
        Objects.requireNonNull(d);
        AlphaFadeView saved = dialogHolder.addButtonToBar("已保存", new DialogDismissTask2(d, 0));
        // Registered before show so that dismissPinDialog can close this sheet while it is open.
        pinDialogs.put(activity, d);
        d.setOnDismissListener(new DismissHandler2(activity, dialogHolder, onSaved, 0));
        dialogHolder.show(saved);
    }

    /**
     * Removes the host's entry first, so a second call, or a call for a host with no dialog, gets
     * null and does nothing.
     */
    public static void dismissPinDialog(HostActivity ui) {
        Dialog dialog = pinDialogs.remove(ui);
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Adds an empty status line to topBar below whatever was added before it; in showPinDialog
     * that places it under the keypad. The live-region setting lets accessibility services
     * announce text placed in it later. The watcher attached to the input receives this view.
     */
    public static TextView addHintView(DeviceRules rules, PromptDialog dialog, EditText input) {
        LinearLayout content = dialog.topBar;
        rules.addSpacer(content, 13.44f);
        TextView hint = rules.createLabel("", 16.32f, 25f, -1);
        hint.setGravity(17);
        hint.setAccessibilityLiveRegion(1);
        content.addView(hint);
        input.addTextChangedListener(new TextLengthWatcher(hint, 0));
        return hint;
    }

    public static EditText createPinField(DeviceRules rules) {
        EditText input = ((HostActivity) rules.host).createInputField("", "输入 6 位数字");
        // Turned off so Android does not save and restore the typed digits as part of the view
        // state, for example after the activity is recreated.
        input.setSaveEnabled(false);
        input.setId(View.generateViewId());
        input.setContentDescription("家长密码");
        input.setInputType(18);
        input.setTransformationMethod(new PinMaskTransformationMethod());
        input.setTypeface(Typeface.DEFAULT);
        // These filters apply to every edit of the text, so only digits are accepted and at most
        // six characters are kept.
        input.setFilters(new InputFilter[] { DigitsKeyListener.getInstance("0123456789"), new InputFilter.LengthFilter(6) });
        input.setGravity(17);
        input.setTextSize(0, rules.scale(23.04f));
        input.setTextColor(-1);
        input.setHintTextColor(-1275068417);
        input.setLetterSpacing(0f);
        // This later size replaces the 23.04 set above, so the field starts at 19.2 scaled units.
        input.setTextSize(0, rules.scale(19.2f));
        input.addTextChangedListener(new LetterSpacingWatcher(input, rules));
        input.setPadding(rules.dp(17.28f), 0, rules.dp(17.28f), 0);
        input.setBackgroundDrawable(rules.createBackground(285212671, 587202559, 11.52f, false));
        // No soft keyboard opens on focus; digits come from the on-screen keypad built in
        // buildKeypad.
        input.setShowSoftInputOnFocus(false);
        return input;
    }

    /**
     * Adds four rows of three keys to topBar and returns them in index order 0 to 11. linkFocusIds
     * relies on that order for its grid arithmetic.
     */
    public static Button[] buildKeypad(DeviceRules rules, PromptDialog dialog, EditText codeInput) {
        Button[] keys = new Button[12];
        LinearLayout content = dialog.topBar;
        rules.addSpacer(content, 19.2f);
        for (int row = 0; row < 4; row++) {
            if (row > 0)
                rules.addSpacer(content, 9.6f);
            ViewGroup rowLayout = ((HostActivity) rules.host).createRow();
            // Lets keys draw outside their row's bounds.
            rowLayout.setClipChildren(false);
            content.addView(rowLayout, new LinearLayout.LayoutParams(-1, rules.dp(48)));
            for (int col = 0; col < 3; col++) {
                // Labels follow index = row * 3 + col: 0 to 8 show 1 to 9, 9 is 清空, 10 is 0 and 11
                // is 退格. For example, row 3, col 1 gives index 10, the 0 key.
                int index = row * 3 + col;
                String label;
                if (index < 9)
                    label = String.valueOf(index + 1);
                else if (index == 9)
                    label = "清空";
                else if (index == 10)
                    label = "0";
                else
                    label = "退格";
                // Each key gets a DispatchRunnable bound to the field and to its label. The
                // backspace key still passes 退格 here, even though its visible text is cleared
                // below.
                AlphaFadeView key = rules.createKey(new DispatchRunnable(codeInput, label, 27), label, false);
                key.setId(View.generateViewId());
                key.setContentDescription(label);
                // Only the 清空 key, index 9, gets the smaller size; every other key uses 23.04.
                key.setTextSize(0, rules.scale(index == 9 ? 15.36f : 23.04f));
                key.setPadding(0, 0, 0, 0);
                key.setBackgroundDrawable(rules.createBackground(285212671, 587202559, 9.6f, false));
                // The backspace key swaps its text for a 24dp delete icon tinted like its text,
                // while its content description still reads 退格.
                if (index == 11) {
                    key.setText("");
                    Drawable deleteIcon = IconLoader.wrap(new VectorIcon("delete")).mutate();
                    DrawableTint.applyTint(deleteIcon, key.getTextColors());
                    deleteIcon.setBounds(0, 0, rules.dp(24), rules.dp(24));
                    key.setCompoundDrawables(deleteIcon, null, null, null);
                    key.addOnLayoutChangeListener(new LayoutChangeListener(key, rules, 1));
                }
                // Zero width with weight 1 splits each row into three equal keys; each key after
                // the first in a row gets a 9.6dp left gap.
                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
                if (col > 0)
                    keyParams.leftMargin = rules.dp(9.6f);
                rowLayout.addView(key, keyParams);
                keys[index] = key;
            }
        }
        // Hardware key presses while the dialog is open go to a DialogKeyListener bound to the
        // same field.
        dialog.dialog.setOnKeyListener(new DialogKeyListener(2, codeInput));
        return keys;
    }

    /**
     * Wires D-pad focus across the 3 by 4 grid and the buttons below it. keys must be the array
     * from buildKeypad. The confirm button's visibility must already be final, because it decides
     * where the bottom links lead.
     */
    public static void linkFocusIds(EditText codeInput, Button[] keys, AlphaFadeView cancelBtn, AlphaFadeView confirmBtn, Button forgotBtn) {
        // The field itself takes no focus, so D-pad focus moves only between keys and buttons.
        codeInput.setFocusable(false);
        // Buttons get ids here because keys and other buttons point to them by id; the keys
        // already got ids in buildKeypad.
        cancelBtn.setId(View.generateViewId());
        confirmBtn.setId(View.generateViewId());
        boolean isSetup = confirmBtn.getVisibility() == 0;
        // Edges point back to the key itself, so focus stops at the grid border. For i = 7, the 8
        // key: left 6, right 8, up 4, down 10. In the bottom row, down goes to confirm for indexes
        // 10 and 11 in setup mode and to cancel otherwise, so index 9 always goes to cancel.
        for (int i = 0; i < keys.length; i++) {
            int colIdx = i % 3;
            keys[i].setNextFocusLeftId(keys[colIdx == 0 ? i : i - 1].getId());
            keys[i].setNextFocusRightId(keys[colIdx == 2 ? i : i + 1].getId());
            keys[i].setNextFocusUpId(keys[i < 3 ? i : i - 3].getId());
            keys[i].setNextFocusDownId(i < 9 ? keys[i + 3].getId() : (isSetup && i > 9 ? confirmBtn.getId() : cancelBtn.getId()));
        }
        // From the buttons, up returns to the grid: cancel goes to 清空 at index 9 and confirm to
        // backspace at index 11. Right from cancel reaches confirm only when confirm is shown.
        cancelBtn.setNextFocusUpId(keys[9].getId());
        cancelBtn.setNextFocusLeftId(cancelBtn.getId());
        cancelBtn.setNextFocusRightId(isSetup ? confirmBtn.getId() : cancelBtn.getId());
        confirmBtn.setNextFocusLeftId(cancelBtn.getId());
        confirmBtn.setNextFocusRightId(confirmBtn.getId());
        confirmBtn.setNextFocusUpId(keys[11].getId());
        // A forgot button sits below cancel and keeps every other direction on itself. Without
        // one, down from either button stays put.
        if (forgotBtn != null) {
            forgotBtn.setId(View.generateViewId());
            cancelBtn.setNextFocusDownId(forgotBtn.getId());
            forgotBtn.setNextFocusUpId(cancelBtn.getId());
            forgotBtn.setNextFocusDownId(forgotBtn.getId());
            forgotBtn.setNextFocusLeftId(forgotBtn.getId());
            forgotBtn.setNextFocusRightId(forgotBtn.getId());
        } else {
            cancelBtn.setNextFocusDownId(cancelBtn.getId());
            confirmBtn.setNextFocusDownId(confirmBtn.getId());
        }
    }

    /**
     * Setup mode applies when no credential is stored yet or when forceSetup is set; firstTime
     * separately records the no-credential case for the submit task. Verify mode hides confirm and
     * adds a forgot-password button; setup mode shows confirm with an arrow. Returns the dialog
     * after show(keys[4]), which is given the centre 5 key.
     */
    public static TvDialog showPinDialog(HostActivity activity, Runnable onVerified, boolean forceSetup, Runnable onForgotPassword) {
        ChildModeStore store = new ChildModeStore(activity, 1);
        boolean firstTime = !store.hasCredential();
        boolean isSetup = firstTime || forceSetup;
        DeviceRules rules = new DeviceRules(2, activity);
        PromptDialog dialog = new PromptDialog(rules, isSetup ? "设置家长密码" : "家长验证", isSetup ? "所有应用共用一组 6 位数字密码" : "请输入 6 位家长密码", "lock-keyhole", 633.6f, false);
        EditText codeInput = createPinField(rules);
        LinearLayout content = dialog.topBar;
        rules.addSpacer(content, 23.04f);
        content.addView(codeInput, new LinearLayout.LayoutParams(-1, rules.dp(64.16f)));
        Button[] keys = buildKeypad(rules, dialog, codeInput);
        TextView hint = addHintView(rules, dialog, codeInput);
        // One worker thread per dialog, shared by the submit task and the dismiss listener.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // One-element arrays act as mutable cells. They let the submit task, the auto-submit
        // watcher, the forgot handler and the dismiss listener read and change the same
        // submitting, verified and first-entry values.
        boolean[] submitting = { false };
        boolean[] verified = { false };
        String[] firstPin = { "" };
        TvDialog confirmDialog = dialog.dialog;
        Objects.requireNonNull(confirmDialog);
        AlphaFadeView cancelButton = dialog.addButton(new DialogDismissTask2(confirmDialog, 0), "取消", false);
        String confirmLabel = isSetup ? "设置密码" : "确认";
        PasscodeSubmitTask confirmTask = new PasscodeSubmitTask(submitting, codeInput, hint, isSetup, firstPin, dialog, keys, store, executor, activity, verified, firstTime, onVerified);
        AlphaFadeView confirmButton = dialog.addButton(confirmTask, confirmLabel, true);
        // Only in verify mode is the field watched by AutoSubmitWatcher, which gets the submitting
        // flag and the hidden confirm button.
        if (!isSetup)
            codeInput.addTextChangedListener(new AutoSubmitWatcher(submitting, dialog, confirmButton));
        // Must be set before linkFocusIds, which reads this visibility to tell setup from verify.
        confirmButton.setVisibility(isSetup ? View.VISIBLE : View.GONE);
        if (isSetup)
            addArrowIcon(rules, confirmButton);
        // The holder stays null in setup mode, which makes linkFocusIds skip the forgot-button
        // links.
        Button[] forgotBtn = { null };
        if (!isSetup) {
            // The forgot button goes into dialog.content rather than topBar, after its own spacer,
            // with a fixed 27dp height.
            AdaptiveLinearLayout content2 = dialog.content;
            rules.addSpacer(content2, 24.96f);
            AlphaFadeView forgot = rules.createKey(new ActionRunnable3(verified, dialog, activity, onVerified, onForgotPassword, 3), "忘记密码", false);
            forgot.setTextColor(-1275068417);
            forgot.setTextSize(0, rules.scale(16.32f));
            forgot.setBackgroundDrawable(rules.createBackground(0, 0, 6f, false));
            LinearLayout.LayoutParams forgotParams = new LinearLayout.LayoutParams(-2, rules.dp(27f));
            forgotParams.gravity = 1;
            content2.addView(forgot, forgotParams);
            forgotBtn[0] = forgot;
        }
        linkFocusIds(codeInput, keys, cancelButton, confirmButton, forgotBtn[0]);
        confirmDialog.setOnDismissListener(new DismissCleanupListener(firstPin, codeInput, executor, dialog, activity, verified, onForgotPassword));
        pinDialogs.put(activity, confirmDialog);
        dialog.show(keys[4]);
        confirmButton.setContentDescription(isSetup ? "设置家长密码" : "确认家长密码");
        return confirmDialog;
    }

    /**
     * Asks the store about this one package. When the package is in the returned set, the PIN
     * dialog is shown with a DispatchRunnable wrapping continuation and store as its onVerified.
     * Otherwise continuation is called at once with an empty string.
     */
    public static void checkChildModeThenPrompt(HostActivity activity, String packageName, ResultListener2 continuation, Runnable onForgotPassword) {
        ChildModeStore store = new ChildModeStore(activity, 1);
        boolean alreadyUnlocked;
        try {
            alreadyUnlocked = store.lockedPackages(Collections.singleton(packageName)).contains(packageName);
        } catch (IOException | RuntimeException exception) {
            Toaster.showWarning(activity, "无法核对儿童模式，卸载未执行，请重试");
            return;
        }
        if (alreadyUnlocked)
            showPinDialog(activity, new DispatchRunnable(continuation, store, 26), false, onForgotPassword);
        else
            continuation.onResult("");
    }
}
