/*
 * Drives TV input switching for HomeActivity. startSwitch runs an InputSwitchAction and stores the
 * maintenance request id. applyInputResult takes the resulting TvInputLauncher and either
 * schedules launch work on the activity's worker queue or ends the switch. finishSwitch clears the
 * pending state and reports the outcome to a matching maintenance request; on failure it shows a
 * message or asks for permission. labelFor chooses an input's display name, and addRow builds the
 * focusable rows of the popup list.
 */
package app.ui;

import app.dispatch.SwitchDispatcher;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.tv.TvInputInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeGuardService;

import java.util.ArrayList;

import org.json.JSONException;

public final class InputSwitchController {
    /**
     * Input whose switch failed for lack of channel-listings permission. It is kept while the
     * permission request with code 102 is pending.
     */
    public TvInputInfo pendingPermissionInput;
    public final HomeActivity activity;

    public InputSwitchController(HomeActivity activity) {
        this.activity = activity;
    }

    public final void addRow(PopupContentView popupContentView, ArrayList<View> rows, String label, Runnable onClick) {
        TextView createLabel = HomeActivity.createLabel(this.activity, label, 15.0f, -1);
        createLabel.setPadding(this.activity.toPx(16.0f), 0, this.activity.toPx(12.0f), 0);
        createLabel.setGravity(Gravity.CENTER_VERTICAL);
        createLabel.setFocusable(true);
        createLabel.setFocusableInTouchMode(true);
        createLabel.setBackgroundDrawable(new RoundedButtonDrawable(this.activity.density, 11.0f, 0, 0, false, true));
        // The index is read before the row is added, so the listener gets the row's zero-based
        // position.
        int size = rows.size();
        createLabel.setOnClickListener(new SelectionClickListener2(this, size, onClick, 2));
        rows.add(createLabel);
        // The row fills the popup's width and is 40 dp tall.
        popupContentView.addView(createLabel, new LinearLayout.LayoutParams(-1, this.activity.toPx(40.0f)));
    }

    public final void applyInputResult(TvInputLauncher inputLauncher, Exception e) {
        SerialTaskRunner workerQueue = this.activity.workerQueue;
        // A result that arrives after the activity stops being interactive is dropped, and
        // finishSwitch is not called.
        if (!this.activity.isInteractive()) {
            return;
        }
        // A preparation error is only logged; the outcome still depends on the launcher, which may
        // be null.
        if (e != null) {
            DiagnosticLog2.logFailure("input.prepare.failed", e);
        }
        // A missing or disabled launcher ends the switch as failed with no launcher, which leads
        // to the generic error message.
        if (inputLauncher == null || !inputLauncher.isEnabled(this.activity)) {
            finishSwitch(false, null);
            return;
        }
        if (inputLauncher.isAvailable()) {
            // For an available input, noteSavedInput is called with false. A PackageInfoLoader
            // then runs on the worker queue, and its result goes to a SwitchDispatcher.
            HomeGuardService.noteSavedInput(this.activity, false);
            Context applicationContext = this.activity.getApplicationContext();
            workerQueue.schedule(new PackageInfoLoader(inputLauncher, applicationContext, 0), new SwitchDispatcher(this, inputLauncher, 16));
            return;
        }
        boolean supported = inputLauncher.isSupported(this.activity);
        // An unsupported input that has already used its fallback gets one more worker round, with
        // a CallbackForwarder. Any other case ends the switch, using supported as the success
        // flag.
        if (!supported && inputLauncher.fallbackUsed) {
            Context applicationContext = this.activity.getApplicationContext();
            workerQueue.schedule(new PackageInfoLoader(inputLauncher, applicationContext, 1), new CallbackForwarder(this, 1));
            return;
        }
        finishSwitch(supported, inputLauncher);
    }

    public final void finishSwitch(boolean success, TvInputLauncher inputLauncher) {
        // Cleared first, whatever the outcome.
        this.activity.inputSwitchPending = false;
        if (!this.activity.pendingInputRequestId.isEmpty()) {
            String requestId = this.activity.pendingInputRequestId;
            // Under the DeviceInputProfile class lock, the shared last result is updated only if
            // this request is still the pending one. physicalVerified is always written as false
            // here.
            synchronized (DeviceInputProfile.class) {
                String result = success ? "dispatched" : "failed";
                if (requestId.equals(DeviceInputProfile.pendingRequestId)) {
                    try {
                        DeviceInputProfile.lastInputResult.put("result", result).put("physicalVerified", false);
                    } catch (JSONException e) {
                    }
                }
            }
            this.activity.pendingInputRequestId = "";
        }
        // The dispatch is recorded for both outcomes; only a failure continues to the recovery
        // steps below.
        this.activity.recordDispatch(success, false);
        if (success) {
            return;
        }
        // On failure, the input transition is cleared and the launcher view is resumed before any
        // message is shown.
        HomeGuardService.clearInputTransition();
        this.activity.launcherView.resume();
        // Status 2 asks for READ_TV_LISTINGS at runtime from API 23 on, and remembers the input
        // for the permission result. Below API 23 there is no runtime request, so only an error is
        // shown.
        if (inputLauncher != null && inputLauncher.status == 2) {
            if (Build.VERSION.SDK_INT >= 23) {
                this.pendingPermissionInput = inputLauncher.inputInfo;
                this.activity.requestPermissions(new String[]{"android.permission.READ_TV_LISTINGS"}, 102);
                return;
            } else {
                showSwitchError(this.activity.chineseUi ? "系统未授予电视频道读取权限" : "TV channel permission was not granted by the system");
                return;
            }
        }
        // Status 3 shows a no-channels dialog. A setup button is added only when the input
        // provides a setup intent.
        if (inputLauncher != null && inputLauncher.status == 3) {
            AlertDialog.Builder negativeButton = new AlertDialog.Builder(this.activity).setTitle(this.activity.chineseUi ? "尚未配置电视频道" : "No TV channels configured").setMessage(this.activity.chineseUi ? "连接天线或有线电视后，可在信号源设置中搜台。" : "Connect an antenna or cable, then configure channels.").setNegativeButton(this.activity.chineseUi ? "返回" : "Back", (DialogInterface.OnClickListener) null);
            Intent intentCreateSetupIntent = inputLauncher.inputInfo.createSetupIntent();
            if (intentCreateSetupIntent != null) {
                negativeButton.setPositiveButton(this.activity.chineseUi ? "信号源设置" : "Set up input", new SetupClickListener(this, intentCreateSetupIntent));
            }
            RoundedButtonDrawable.styleDialog(negativeButton.show(), this.activity.density, new HomeCallbacks(this.activity), this.activity.executor);
            return;
        }
        // Every other failure, including a null launcher, gets the generic unavailable message
        // with a hint to use the remote's input key.
        showSwitchError(this.activity.chineseUi ? "信号源暂不可用，请重新检测或使用电视遥控器信号源键。" : "Input unavailable; detect again or use the TV remote input key.");
    }

    /**
     * Picks the first non-empty label, in this order: the child-mode label, then the device
     * profile label, then Live TV for any non-passthrough input, then a ConfigTask label. Among
     * passthrough types, only 1001 gets a fixed name, AV; types 1007 and 1008 get the same
     * ConfigTask label as the others.
     */
    public final String labelFor(TvInputInfo tvInputInfo) {
        String name;
        String childLabel = new ChildModeStore(this.activity, 3).labelFor(tvInputInfo.getId());
        if (!childLabel.isEmpty()) {
            return childLabel;
        }
        DeviceInputProfile deviceInputProfile = new DeviceInputProfile(this.activity);
        String profileLabel = deviceInputProfile.getLabel(tvInputInfo.getId());
        if (!profileLabel.isEmpty()) {
            return profileLabel;
        }
        if (!tvInputInfo.isPassthroughInput()) {
            return this.activity.chineseUi ? "电视直播" : "Live TV";
        }
        if (tvInputInfo.getType() == 1007 || tvInputInfo.getType() == 1008) {
            ConfigTask remoteKeyCalibrator = new ConfigTask(this.activity, 1);
            return remoteKeyCalibrator.inputLabel(tvInputInfo);
        }
        if (tvInputInfo.getType() == 1001) {
            name = "AV";
        } else {
            ConfigTask remoteKeyCalibrator2 = new ConfigTask(this.activity, 1);
            name = remoteKeyCalibrator2.inputLabel(tvInputInfo);
        }
        return name;
    }

    public final void startSwitch(String inputId, String requestId, boolean vendor) {
        // A non-empty request id marks a switch started from maintenance.
        String reason = !requestId.isEmpty() ? "input.maintenance" : vendor ? "input.vendor" : "input.standard";
        InputSwitchAction action = new InputSwitchAction(this, inputId, vendor, 6);
        this.activity.runAction(reason, action);
        // The request id is stored after runAction returns; finishSwitch later reads it and resets
        // it to empty.
        this.activity.pendingInputRequestId = requestId;
    }

    /**
     * Uses the incomplete-switch title in the current UI language.
     */
    public final void showSwitchError(String message) {
        this.activity.showInputProblem(this.activity.chineseUi ? "信号源切换未完成" : "Input switch incomplete", message);
    }
}
