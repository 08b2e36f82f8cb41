/*
 * Routes results from several unrelated background and UI sources into their owners, with each
 * method casting `owner` to the one type it serves and using `slot` as the request, session or
 * index number captured when the adapter was built. Upload and input calls arriving off the main
 * thread (`parseSection`, `selectSource`, `sendText`) hand work to the owner's main-thread handler
 * and wait a bounded time for it. Result handlers (`onResult`, `onFailure`) drop any result whose
 * `slot` no longer matches the owner's current request counter. `reportProgress` throttles
 * progress before posting it. Calling a method on an adapter whose `owner` is of another type
 * throws `ClassCastException`.
 */
package app.action;

import app.ui.Toaster;
import app.ui.WallpaperSettings;
import app.ui.DispatchRunnable;
import app.ui.SnapshotState;
import app.ui.LaunchRecord;
import app.ui.Availability;
import app.ui.RegionPicker;
import app.ui.SliderControl;
import app.ui.TvInputProfile;
import app.ui.ResultCallback2;
import app.ui.DesktopSettings;
import app.ui.ChoiceCallback;
import app.ui.ChoiceTracker;
import app.ui.BackKeyPopupWindow;
import app.ui.GeoResult;
import app.ui.DiagnosticLog2;
import app.ui.TextCallback;
import app.ui.HostActivity;
import app.ui.StateApplier;
import app.ui.UpdateManager;
import app.ui.AvatarStore;
import app.ui.HomePreview;
import app.ui.PendingFlags;
import app.ui.ProbeFlags;
import app.ui.UploadController;
import app.ui.DismissForwarder;
import app.ui.IntentRequest;
import app.ui.FocusNavListener;
import app.ui.RoundedGradientDrawable;
import app.ui.UiUpdateCallable;
import app.ui.InputSwitchController;
import app.ui.PopupContentView;
import app.ui.ErrorCallback;
import app.ui.TimedStopCondition;
import app.ui.GreetingDialog;
import app.ui.StreamParser;
import app.core.ResultCallback;
import app.core.StatusCodes;
import app.player.PlayerControls;
import app.player.PlayerHost;
import sorting.SmartInputSorter;
import app.ui.TagKeys;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.tv.TvInputInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import home.quiet.tv.HomeActivity;
import home.quiet.tv.WallpaperService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Shared callback adapter. {@code owner} is the object the callback works on,
 * {@code slot} the request or session number captured with it, and
 * {@code kind} picks the variant where one method serves several owners.
 */
public final class CallbackAdapter implements ResultCallback, TextCallback,
        ResultCallback2, StreamParser, ErrorCallback, ChoiceCallback {
    /**
     * Only `accept2` reads this: 0 selects `setIndex`, and any other value selects `setHost`.
     */
    public final int kind;
    public final Object owner;
    /**
     * Compared against the owner's live counters (`generation`, `saveCounter`, the current input
     * request) so that late callbacks from replaced work do nothing.
     */
    public final int slot;

    public CallbackAdapter(int slot, int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
        this.slot = slot;
    }

    /**
     * Streams exactly `toRead` bytes into a temporary file, converts them into the avatar file,
     * then hands that file to the UI thread through `WorkTask` and waits up to 3 seconds.
     * Ownership of the avatar file and of the `started` lock passes to the UI side only if
     * `flags.pending` is set; otherwise the finally block frees both.
     */
    @Override
    public String parseSection(BufferedInputStream in, long toRead, String mime, String requestMethod, TimedStopCondition t) throws IOException {
        UploadController lambda = (UploadController) owner;
        int session = slot;
        // Only one upload per controller runs at a time; a second request fails at once while
        // `started` is true.
        if (!lambda.started.compareAndSet(false, true)) {
            throw new IOException("\u5df2\u6536\u5230\u5934\u50cf\uff0c\u8bf7\u5728\u7535\u89c6\u4e0a\u4fdd\u5b58 / Save the received avatar on TV");
        }
        // Shared with `WorkTask` and read only under its own lock; `pending` records that the UI
        // thread accepted the avatar, and `ready` records that this method has given up on it.
        PendingFlags flags = new PendingFlags();
        File received = null;
        File ref = null;
        try {
            File file = lambda.model.directory;
            if (!file.isDirectory() && !file.mkdirs())
                throw new IOException("无法保存头像，请检查电视存储空间 / Avatar storage unavailable");
            // The raw bytes go to a temporary file in the same directory, and the finally block
            // always deletes it, so a partial transfer never reaches `ref`.
            received = File.createTempFile("incoming-", ".tmp", lambda.model.directory);
            ref = lambda.model.createFile();
            try (FileOutputStream out = new FileOutputStream(received)) {
                byte[] bytes = new byte[16384];
                // Counts the bytes still owed; for example, `toRead` of 40000 is read in chunks of
                // at most 16384, 16384 and 7232 bytes.
                long l = toRead;
                while (l > 0L) {
                    // Abort as soon as a newer upload session replaces this one.
                    if (session != lambda.generation || !t.isAvailable()) {
                        throw new IOException("上传会话已结束 / Session ended");
                    }
                    // The int cast cannot overflow because the length is capped at the 16384-byte
                    // buffer size.
                    int read = in.read(bytes, 0, (int) Math.min(bytes.length, l));
                    // A negative read means the stream ended before `toRead` bytes arrived.
                    if (read < 0) throw new IOException("图片传输未完成 / Incomplete image");
                    out.write(bytes, 0, read);
                    l -= read;
                }
            }
            AvatarStore.writeAvatarPng(received, ref);
            // The session is checked again after conversion, because a newer upload may have
            // started while the image was being written.
            if (session != lambda.generation || !t.isAvailable()) {
                throw new IOException("上传会话已结束 / Session ended");
            }
            CountDownLatch latch = new CountDownLatch(1);
            // `WorkTask` runs on the owner's handler thread and is expected to count down the
            // latch and set `pending` under the `flags` lock.
            lambda.handler.post(new WorkTask(lambda, flags, session, ref, latch));
            try {
                // A timeout is not an error at this point: await's result is ignored, and only
                // pending, read under the flags lock, decides the outcome.
                latch.await(3L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Upload interrupted", e);
            }
            synchronized (flags) {
                if (!flags.pending) {
                    // ready is set under the same lock that guards pending, so the
                    // flags are never changed half-way.
                    flags.ready = true;
                    throw new IOException("上传会话已结束 / Session ended");
                }
            }
            return "{\"received\":true}";
        } catch (OutOfMemoryError e3) {
            throw new IOException("无法处理图片，请选择较小的照片 / Image too large", e3);
        } finally {
            AvatarStore.deleteQuietly(received);
            // Unless the UI thread took over the avatar, drop it and release the upload lock.
            synchronized (flags) {
                // If pending is set, the avatar file and the upload lock are left as they
                // are; this method no longer frees them.
                if (!flags.pending) {
                    flags.ready = true;
                    AvatarStore.deleteQuietly(ref);
                    lambda.started.set(false);
                }
            }
        }
    }

    /**
     * Forwards a choice event to the client identified by `slot` as a `Bundle` with keys `error`,
     * `event` and `detail`.
     */
    @Override
    public void onChoice(String event, String detail, boolean error) {
        WallpaperService lambda = (WallpaperService) owner;
        Bundle bundle = new Bundle();
        bundle.putBoolean("error", error);
        bundle.putString("event", event);
        bundle.putString("detail", detail);
        lambda.sendToClient(slot, 17, 0, bundle);
    }

    /**
     * Runs `UiUpdateCallable` variant 1 on the main handler and blocks for its Boolean result for
     * up to 3 seconds. Called on the main thread itself, it would always time out, because the
     * posted task cannot run until `get` returns. `cancel(false)` stops a task that has not yet
     * started, without interrupting one that is already running.
     */
    public boolean selectSource(GeoResult obj) throws IOException {
        RegionPicker lambda = (RegionPicker) owner;
        FutureTask futureTask = new FutureTask<>(new UiUpdateCallable(lambda, slot, obj, 1));
        lambda.mainHandler.post(futureTask);
        try {
            return (Boolean) futureTask.get(3L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            futureTask.cancel(false);
            throw new IOException("Selection interrupted");
        } catch (ExecutionException | TimeoutException e2) {
            futureTask.cancel(false);
            throw new IOException("Selection unavailable");
        }
    }

    /**
     * Handles the end of a wallpaper save; `slot` is the `saveCounter` value taken when that save
     * was requested.
     */
    @Override
    public void onResult(String s, boolean z) {
        WallpaperSettings lambda = (WallpaperSettings) owner;
        HostActivity model = lambda.activity;
        // Ignore results of requests that were superseded or arrive after closing.
        if (lambda.loader.active && slot == lambda.saveCounter) {
            lambda.saving = false;
            lambda.refreshView();
            lambda.updatePreview();
            // On success, settings and the backdrop are reloaded before the toast; on failure, the
            // message `s` is shown as the error.
            if (z) {
                lambda.loadSettings();
                model.loadBackdrop();
                Toaster.showSuccess(model, lambda.qt("每日壁纸已应用", "Daily wallpaper applied"));
                return;
            }
            lambda.setError(s);
        }
    }

    /**
     * Despite its name, this also handles success: a null `exc` means `result` is a completed
     * `SnapshotState`. Results for any input request other than the current one are ignored.
     */
    @Override
    public void onFailure(Object result, Exception exc) {
        InputSwitchController lambda = (InputSwitchController) owner;
        SnapshotState state = (SnapshotState) result;
        HomeActivity activity = lambda.activity;
        if (!activity.isCurrentInputRequest(slot)) {
            return;
        }
        if (exc != null) {
            lambda.showSwitchError(activity.chineseUi
                    ? "\u4fe1\u53f7\u6e90\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u68c0\u6d4b"
                    : "Input discovery failed; detect again");
            return;
        }
        ProbeFlags tvInputProfileManager = state.settings;
        ArrayList<IntentRequest> arrayList2 = tvInputProfileManager.entries;

        ChoiceTracker tracker = state.pool;
        ArrayList<TvInputInfo> arrayList3 = state.entries;
        // Either returns a single panel record that can be opened directly or null, given whether
        // the standard input list is empty.
        LaunchRecord record = tracker.pickSingle(arrayList3.isEmpty());
        ArrayList<LaunchRecord> readItems = (ArrayList<LaunchRecord>) tracker.items;
        // A single native panel is opened directly unless vendor inputs also need a menu.
        if (record != null && !record.resolved && !arrayList2.isEmpty()) {
            record = null;
        }
        DiagnosticLog2.logInfo("input.menu.inspect",
                "standard=" + state.state + " inputs=" + arrayList3.size() + " vendor=" + arrayList2.size()
                        + " panels=" + readItems.size() + " profilesUnavailable=" + tracker.frozen
                        + " direct=" + (record != null));
        if (record != null) {
            activity.runAction("input.panel", new DispatchRunnable(activity, record, 7));
            return;
        }
        // This is the same list object as `state.entries`, so the sort reorders the snapshot's
        // list in place.
        ArrayList<TvInputInfo> items = arrayList3;
        Collections.sort(items, new SmartInputSorter(1, lambda));

        PopupContentView menu = new PopupContentView(activity, 1);
        menu.setOrientation(1);

        menu.setPadding(activity.toPx(7.0f), activity.toPx(7.0f), activity.toPx(7.0f), activity.toPx(7.0f));
        // `-0x06000000` is 0xFA000000, so `alpha` is 250 and the second gradient stop has alpha
        // round(0.9 × 250) = 225 with the same colour, which gives a slight fade toward the
        // bottom-right corner.
        int alpha = Color.alpha(-0x06000000);
        RoundedGradientDrawable newDrawable = new RoundedGradientDrawable(activity.gradientMode, GradientDrawable.Orientation.TL_BR,
                new int[]{
                        -0x06000000,
                        Color.argb(Math.round(0.9f * alpha), Color.red(-0x06000000), Color.green(-0x06000000), Color.blue(-0x06000000))});

        newDrawable.setCornerRadius(activity.toPx(18.0f));
        menu.setBackgroundDrawable(newDrawable);

        // Rows are collected in display order (sorted inputs, then vendor entries, then ready
        // panels); this index order drives key navigation and the initial focus.
        ArrayList<View> choices = new ArrayList<View>();
        HashSet<String> addedInputIds = new HashSet<String>();
        for (TvInputInfo tvInputInfo : items) {
            // Only the first tuner-backed input gets a row.
            if (!tvInputInfo.isPassthroughInput() && !addedInputIds.add("live"))
                continue;
            lambda.addRow(menu, choices, lambda.labelFor(tvInputInfo), new DispatchRunnable(lambda, tvInputInfo, 9));
        }
        // Each vendor entry gets a row, with no deduplication against the standard inputs.
        for (IntentRequest tvHide : arrayList2) {
            lambda.addRow(menu, choices, tvHide.title, new DispatchRunnable(lambda, tvHide, 10));
        }
        ArrayList<LaunchRecord> readyItems = tracker.readyItems();
        for (LaunchRecord intentItem : readyItems) {
            TvInputProfile config = intentItem.session;
            lambda.addRow(menu, choices, activity.chineseUi ? config.labelZh : config.labelEn, new DispatchRunnable(lambda, intentItem, 11));
        }
        DiagnosticLog2.logInfo("input.menu", "choices=" + choices.size());

        // With no rows, a problem dialog is shown in place of the menu.
        if (choices.isEmpty()) {
            HomeActivity activity2;
            String body;
            String reason;
            // Ordinals 2, 3 and 4 each select their own reason, ordinal 5 selects the
            // discovery-failure text, and every other ordinal selects the generic not-found text.
            int ordinal = state.state.ordinal();
            if (ordinal == 2) {
                activity2 = lambda.activity;
                reason = activity2.chineseUi ? "信号源已隐藏或被过滤" : "Inputs hidden or filtered";
                if (activity2.chineseUi) {
                    body = "系统返回了输入项，但均被隐藏设置或重复项规则排除。";
                } else {
                    body = "The system returned inputs, but all were hidden or duplicate entries.";
                }
            } else if (ordinal == 3) {
                activity2 = lambda.activity;
                reason = activity2.chineseUi ? "系统未提供输入服务" : "Input service unavailable";
                if (activity2.chineseUi) {
                    body = "当前系统没有可用的标准信号源服务。";
                } else {
                    body = "The system has no available standard TV input service.";
                }
            } else if (ordinal == 4) {
                activity2 = lambda.activity;
                reason = activity2.chineseUi ? "系统限制信号源访问" : "Input access restricted";
                if (activity2.chineseUi) {
                    body = "系统限制了信号源列表或输入信息的读取。";
                } else {
                    body = "The system restricts access to the input list or its entries.";
                }

            } else if (ordinal != 5) {
                activity2 = lambda.activity;
                reason = activity2.chineseUi ? "暂未找到可用的信号源入口" : "No available input entry found";
                if (activity2.chineseUi) {
                    body = "Quiet TV 尚未识别到本机可用的输入入口。";
                } else {
                    body = "Quiet TV has not found a usable input entry on this device.";
                }
            } else {
                activity2 = lambda.activity;
                reason = activity2.chineseUi ? "信号源读取失败" : "Input discovery failed";
                if (activity2.chineseUi) {
                    body = "读取标准信号源时发生异常，请重新检测。";
                } else {
                    body = "Reading the standard inputs failed. Detect again.";
                }
            }

            HomeActivity activity3 = lambda.activity;
            String summary = activity3.chineseUi
                    ? "可重新检测，或使用电视遥控器信号源键。"
                    : "Detect again or use the TV remote's Input button.";
            String vendorNote = body;
            // At most one vendor paragraph is added: the first true flag among `enabled`,
            // `active`, `done`, `changed` and `paused` wins.
            if (tvInputProfileManager.enabled) {
                vendorNote += "\n\n" + (activity3.chineseUi
                        ? "厂商输入服务存在，但系统限制访问。" : "The vendor input service is present, but access is restricted.");
            } else if (tvInputProfileManager.active) {
                vendorNote += "\n\n" + (activity3.chineseUi
                        ? "厂商输入组件已停用。" : "The vendor input component is disabled.");
            } else if (tvInputProfileManager.done) {
                vendorNote += "\n\n" + (activity3.chineseUi
                        ? "读取厂商输入服务时发生异常。" : "Reading the vendor input service failed.");
            } else if (tvInputProfileManager.changed) {
                vendorNote += "\n\n" + (activity3.chineseUi
                        ? "原厂播放器存在，但未提供可用的端口枚举接口。" : "The native player has no accessible source enumeration interface.");
            } else if (tvInputProfileManager.paused) {
                vendorNote += "\n\n" + (activity3.chineseUi
                        ? "厂商输入服务未返回端口。" : "The vendor input service returned no ports.");
            }

            StringBuilder builder6 = TagKeys.join(vendorNote, "\n\n");

            HomeActivity activity4 = lambda.activity;
            String reasonMsg = null;

            // `frozen` is logged above as `profilesUnavailable`; when it is set, no per-panel
            // reason is looked for.
            if (tracker.frozen) {
                reasonMsg = activity4.chineseUi
                        ? "\u539f\u5382\u4fe1\u53f7\u6e90\u9002\u914d\u4fe1\u606f\u8bfb\u53d6\u5931\u8d25\u3002"
                        : "Unable to read native input compatibility information.";
            } else {
                // Report the most significant panel state: restricted, then disabled, then failed.
                for (LaunchRecord tvIntentItem : readItems) {
                    if (tvIntentItem.config == Availability.RESTRICTED) {
                        reasonMsg = activity4.chineseUi ? "已识别原厂信号源入口，但系统未向 Quiet TV 开放调用权限。" : "The native input panel was found, but the system restricts access.";
                        break;
                    }
                }
                if (reasonMsg == null) {
                    for (LaunchRecord intentItem2 : readItems) {
                        if (intentItem2.config == Availability.DISABLED) {
                            reasonMsg = activity4.chineseUi ? "已识别原厂信号源组件，但组件已停用。" : "The native input component is disabled.";
                            break;
                        }
                    }
                }
                if (reasonMsg == null) {
                    for (LaunchRecord failedItem : readItems) {
                        if (failedItem.config == Availability.FAILED) {
                            reasonMsg = activity4.chineseUi ? "读取原厂信号源入口时发生异常。" : "Inspecting the native input panel failed.";
                            break;
                        }
                    }
                }
                if (reasonMsg == null) {
                    reasonMsg = activity4.chineseUi ? "尚未识别到本机可调用的原厂信号源入口。" : "No callable native input panel was found on this firmware.";
                }
            }
            // The final message is assembled in this order: the state text with its optional
            // vendor note, then the panel reason, then the summary, with blank-line separators
            // between them.
            activity.showInputProblem(reason, TagKeys.join(builder6.append(reasonMsg).toString(), "\n\n").append(summary).toString());
            return;
        }
        // A note is added below the rows when some inputs in the snapshot could not be read.
        if (state.lastIndex > 0) {
            TextView createLabel = HomeActivity.createLabel(activity,
                    activity.chineseUi ? "部分输入信息读取失败" : "Some inputs could not be read",
                    12.0f, -1275068417);
            createLabel.setPadding(activity.toPx(12.0f), activity.toPx(8.0f), activity.toPx(12.0f), activity.toPx(8.0f));
            menu.addView(createLabel);
        }
        // Stored on the activity so that other code can reach the open menu; the width is 222 dp
        // converted to pixels.
        activity.inputMenu = new BackKeyPopupWindow(activity, menu, activity.toPx(222.0f));
        activity.inputMenu.setBackgroundDrawable(new ColorDrawable(0));
        activity.inputMenu.setElevation(activity.toPx(14.0f));
        activity.inputMenu.setOutsideTouchable(true);
        activity.inputMenu.setOnDismissListener(new DismissForwarder(lambda));
        // Each listener gets the whole row list and its own position, so focus can move between
        // neighbouring rows.
        for (int i = 0; i < choices.size(); i++) {
            choices.get(i).setOnKeyListener(new FocusNavListener(choices, i));
        }

        View anchor = activity.anchorView;
        // A visibility of 0 is `View.VISIBLE`; without a visible anchor, the menu is placed at a
        // fixed offset on the root view.
        if (anchor != null && anchor.getVisibility() == 0) {
            activity.inputMenu.showAsDropDown(activity.anchorView, 0, activity.toPx(9.0f));
        } else {
            activity.inputMenu.showAtLocation(activity.rootView, 53, activity.toPx(48.0f), activity.toPx(77.0f));
        }
        // The list is non-empty here because the empty case returned earlier.
        choices.get(0).requestFocus();
    }

    /**
     * Pushes the captured `slot` into the target controls, either as an index alone or together
     * with the owning `PlayerHost`.
     */
    @Override
    public void accept2(Object target) {
        switch (kind) {
            case 0:
                ((PlayerControls) target).setIndex(slot);
                return;
            default:
                ((PlayerControls) target).setHost((PlayerHost) owner, slot);
                return;
        }
    }

    @Override
    public String readPayload(BufferedInputStream in, long toRead, String mime, TimedStopCondition t, long limit) {
        StatusCodes.throwImagesOnly();
        throw null;
    }

    /**
     * Same wait-on-main-thread pattern as `selectSource`, using `UiUpdateCallable` variant 0 for a
     * `GreetingDialog`, and keeps the cause in the thrown `IOException`.
     */
    public boolean sendText(String s) throws IOException {
        GreetingDialog dialog = (GreetingDialog) owner;
        FutureTask task = new FutureTask<>(new UiUpdateCallable(dialog, slot, s, 0));
        dialog.mainHandler.post(task);
        try {
            return (Boolean) task.get(3L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            task.cancel(false);
            throw new IOException("Input interrupted", e);
        } catch (ExecutionException | TimeoutException e) {
            task.cancel(false);
            throw new IOException("Input unavailable", e);
        }
    }

    /**
     * Receives the outcome of an appearance save, where an empty string means success; `animating`
     * is cleared in both cases.
     */
    @Override
    public void accept(String error) {
        SliderControl control = (SliderControl) owner;
        DesktopSettings settings = control.desktop;
        control.animating = false;
        if (error.isEmpty()) {
            // On success, the control settles on the value captured in `slot` when the save began.
            control.finish(slot);
            settings.showInfo(settings.localize("外观设置已保存", "Appearance saved"));
            return;
        }
        // Saving failed: put the preview and the control back to the saved state (finish resets
        // the preview overrides while no slider is active).
        control.finish(control.getTargetValue());
        settings.statusOverride = error;
        settings.showError(error);
        settings.updateStatus();
    }

    /**
     * Throttles progress posts to the UI. For example, if the last post was at 1000 ms, a
     * non-forced call at 1150 ms with current below total is dropped, while the same call with
     * current equal to total, or with `force` set, is posted.
     */
    public void reportProgress(long current, long total, boolean force) {
        UpdateManager manager = (UpdateManager) owner;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Intermediate progress is posted at most once every 200 ms.
        if (!force && current != total && elapsedRealtime - manager.lastProgressTime < 200L) {
            return;
        }
        // The timestamp updates only when a post is actually made, so dropped calls do not push
        // back the next allowed post.
        manager.lastProgressTime = elapsedRealtime;
        manager.mainHandler.post(new StateApplier(manager, slot, current, total, force));
    }
}
