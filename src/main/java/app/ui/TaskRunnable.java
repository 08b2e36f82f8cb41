/*
 * Runnable that performs one of five tasks chosen by kind, each tied to a different controller
 * through the shared target, token, flag and payload fields. Kind 0 applies a boot-target save
 * result, and kind 1 builds the list of boot targets and posts it to the controller's main
 * handler. Kind 2 delivers an imported media draft to its dialog, and kind 3 schedules resolution
 * of an HDMI boot target on the home activity's worker queue. Any other kind sets looping on the
 * video wallpaper's player. Kinds 0, 2 and the default drop their work when the token no longer
 * matches the target's current counter.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import app.dialog.PlayerState;

import home.quiet.tv.HomeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import app.core.TaskRunner;

public final class TaskRunnable implements Runnable {
    // Selects which task run() performs.
    public final int kind;
    /**
     * A request number that is either passed along or compared with the target's current counter.
     */
    public final int token;
    public final Object target;
    /**
     * The meaning varies by kind: success for 0, and whether the saved input may be marked
     * selected for 1. For 2 it decides whether the draft is recorded as saved, for 3 it is the
     * activity's pending flag, and otherwise it is the looping value.
     */
    public final boolean flag;
    public final Object payload;

    public TaskRunnable(MediaImportDialog target, boolean flag, int token, MediaDraft payload) {
        this.kind = 2;
        this.target = target;
        this.flag = flag;
        this.token = token;
        this.payload = payload;
    }

    /**
     * For kind 1 the payload is the saved input in JSON form, which is handed to
     * InputRoute.fromJson.
     */
    public TaskRunnable(BootSettingsController target, String payload, boolean flag, int token) {
        this.kind = 1;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
        this.token = token;
    }

    /**
     * This is the only way to build kind 0 or the default branch, and target and payload must fit
     * that kind's casts.
     */
    public TaskRunnable(Object target, int token, boolean flag, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.flag = flag;
        this.payload = payload;
    }

    public TaskRunnable(int token, HomeActivity target, String payload, boolean flag) {
        this.kind = 3;
        this.target = target;
        this.flag = flag;
        this.payload = payload;
        this.token = token;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                Object target0 = this.target;
                BootSettingsController controller = (BootSettingsController) target0;
                int token0 = this.token;
                boolean flag0 = this.flag;
                Object payload0 = this.payload;
                BootTarget target = (BootTarget) payload0;
                // The result is dropped if the sheet has closed or a newer request has started.
                if (controller.isSheetShowing() && token0 == controller.requestId) {
                    controller.applying = false;
                    if (!flag0)
                    {
                        controller.errorMessage = "信号源或固件已变化，请重新配对";
                        controller.rebuildSheet();
                    }
                    else
                    {
                        controller.saveTarget(target);
                    }
                }
                return;
                
            case 1:
                Object target1 = this.target;
                BootSettingsController controller0 = (BootSettingsController) target1;
                Object payload1 = this.payload;
                String payload2 = (String) payload1;
                boolean flag1 = this.flag;
                int token1 = this.token;

                ArrayList<BootTarget> targets = new ArrayList<>();
                // The home screen is always the first entry, with an empty id.
                targets.add(new BootTarget("", "Quiet TV 首页", false, true));

                String error = "";

                try {
                    LauncherResolver loader = new LauncherResolver(controller0.host);
                    List<?> dockApps = loader.loadDockItems(Collections.emptyList());
                    int i = 0;
                    int appCount = dockApps.size();
                    while (true) {
                        if (i >= appCount) {
                            break;
                        }
                        LaunchTarget app = (LaunchTarget) dockApps.get(i);
                        i++;
                        ResolveInfo resolveInfo = app.resolveInfo;
                        String packageName = app.key;
                        if (resolveInfo != null) {
                            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
                            // Bit 1 is ApplicationInfo.FLAG_SYSTEM, so system apps are skipped, as
                            // are apps with no launch intent.
                            if ((applicationInfo.flags & 1) == 0
                                    && controller0.settings.launchIntentFor(packageName) != null) {
                                String label = app.title;
                                targets.add(new BootTarget(packageName, label, false, true));
                            }
                        }
                    }

                    ConfigTask calibrator = new ConfigTask(controller0.host, 1);
                    SnapshotState standardInputs = calibrator.loadMergedInputs();
                    List<?> discoveredInputs = AppHelpers.collectStandardRoutes(controller0.host, standardInputs);
                    InputRoute selectedInput = InputRoute.fromJson(payload2);

                    boolean selectedInputFound = false;
                    int j = 0;
                    int inputCount = discoveredInputs.size();
                    while (j < inputCount) {
                        InputRoute input = (InputRoute) discoveredInputs.get(j);
                        j++;

                        boolean selected = false;
                        if (selectedInput != null && selectedInput.matches(input)) {
                            selected = true;
                        }

                        selectedInputFound |= selected;

                        StringBuilder idBuilder = new StringBuilder();
                        idBuilder.append("hdmi:");
                        // A matching input keeps the saved JSON text as its id and shows the watch
                        // label instead of the discovered one.
                        String inputId = selected ? payload2 : input.toJson();
                        idBuilder.append(inputId);

                        String targetId = idBuilder.toString();
                        String targetLabel = selected ? controller0.settings.getWatchLabel() : input.label;
                        // The entry is marked selected only if the flag allows it and the saved
                        // input still resolves against the host.
                        boolean targetSelected = selected && flag1 && selectedInput.resolve(controller0.host) != null;

                        targets.add(new BootTarget(targetId, targetLabel, true, targetSelected));
                    }

                    // A saved input that discovery did not find is still listed as an HDMI target.
                    if (selectedInput != null && !selectedInputFound) {
                        String targetId = "hdmi:" + payload2;
                        String targetLabel = selectedInput.label;
                        boolean targetSelected = flag1 && selectedInput.resolve(controller0.host) != null;
                        targets.add(new BootTarget(targetId, targetLabel, true, targetSelected));
                    }

                    // With no discovered and no saved input, three unselected placeholders, HDMI 1
                    // to 3, are added.
                    if (discoveredInputs.isEmpty() && selectedInput == null) {
                        for (int index = 1; index <= 3; index++) {
                            String targetId = "unavailable-hdmi-" + index;
                            String targetLabel = "HDMI " + index;
                            targets.add(new BootTarget(targetId, targetLabel, true, false));
                        }
                    }
                } catch (Exception failure) {
                    error = "部分开机目标读取失败，请重新打开后重试";
                }

                controller0.mainHandler.post(new ThreadTask(controller0, token1, targets, error, 1));
                return;
                
            case 2:
                MediaImportDialog controller1 = (MediaImportDialog) this.target;
                boolean flag2 = this.flag;
                int token2 = this.token;
                MediaDraft payload3 = (MediaDraft) this.payload;

                // A false flag clears receiving before the staleness check, so it is cleared even
                // when the draft is discarded.
                if (!flag2)
                    controller1.receiving.set(false);
                
                // This is a stale delivery: the dialog is gone, the dialog is paused, or a newer
                // generation has started. The draft is discarded instead of shown.
                if (controller1.dialog == null || controller1.paused || token2 != controller1.generation) {
                    payload3.discard();
                    return;
                }
                
                MediaDraft previous = controller1.selectedMedia;
                controller1.selectedMedia = payload3;
                
                if (flag2) {
                    // savedIds holds each id at most once, and its size is the count reported in
                    // wallpaper mode.
                    if (!controller1.savedIds.contains((String) payload3.draftId))
                        controller1.savedIds.add((String) payload3.draftId);
                    
                    controller1.selectedId = (String) payload3.draftId;
                    // A null mime is treated as an image and anything else as a video.
                    controller1.mediaType = payload3.mime == null ? "image" : "video";
                    controller1.nameEdited = false;
                }
                
                controller1.readNameField();
                if (!controller1.nameEdited) {
                    // A 2 to 5 character alphanumeric extension is stripped, ignoring case; for
                    // example "Trip.MP4" becomes "Trip".
                    controller1.fileName = ((String) payload3.draftName).replaceFirst("(?i)\\.[a-z0-9]{2,5}$", "");
                    if (controller1.fileName.length() > 48) {
                        // The name is capped at 48 chars, or 47 when char 47 is a high surrogate,
                        // so a surrogate pair is never split.
                        controller1.fileName = controller1.fileName.substring(0, Character.isHighSurrogate(controller1.fileName.charAt(47)) ? 47 : 48);
                    }
                }
                controller1.nameField = null;

                String message = "";
                if (flag2) {
                    if (controller1.mode.equals("wallpaper")) {
                        // Wallpaper mode reports the running count; for example, three saved ids
                        // give "Saved 3 items" when the second text is chosen.
                        message = controller1.activity.selectByMode("已保存 ", "Saved ") + controller1.savedIds.size() + controller1.activity.selectByMode(" 项", " items");
                    } else {
                        message = controller1.activity.selectByMode("素材已保存，上传可继续；选择一项用于桌面或屏保。", "Media saved. Continue uploading, or select one to use.");
                    }
                }
                
                // A delivery with a false flag clears any earlier notice, because the message
                // stays empty.
                controller1.noticeText = message;
                controller1.rebuildViews();
                
                if (previous != null) {
                    // The replaced draft is handed to the executor as TaskRunner kind 19 rather
                    // than handled here.
                    controller1.executor.execute(new TaskRunner(19, previous));
                }
                if (!flag2 && controller1.saveButton != null) {
                    controller1.saveButton.requestFocusFromTouch();
                }
                return;
                
            case 3:
                Object target2 = this.target;
                HomeActivity homeActivity = (HomeActivity) target2;
                boolean flag3 = this.flag;
                Object payload4 = this.payload;
                String payload5 = (String) payload4;
                int token3 = this.token;
                // The flag is stored on the activity before the resolve task is scheduled.
                homeActivity.pendingFlag = flag3;
                Context appContext = homeActivity.getApplicationContext();
                // Resolution receives the application context, and the callback carries the token,
                // payload and flag so it can act on the result.
                ResolveTask resolveTask = new ResolveTask(0, appContext, payload5);
                HdmiBootCallback callback = new HdmiBootCallback(token3, homeActivity, payload5, flag3);
                homeActivity.workerQueue.schedule(resolveTask, callback);
                return;
                
            default:
                Object video0 = this.target;
                VideoWallpaper wallpaper = (VideoWallpaper) video0;
                int token4 = this.token;
                boolean flag4 = this.flag;
                Object payload6 = this.payload;
                String payload7 = (String) payload6;

                // Only the current request epoch may touch the player.
                if (token4 == wallpaper.requestEpoch) {
                    PlayerState playerState = VideoWallpaper.pendingRelease;
                    // The shared pendingRelease player is used only when its context is this
                    // wallpaper's lock object.
                    if (playerState != null && playerState.context == wallpaper.lock) {
                        try {
                            ((VideoSession) playerState.output).setLooped(flag4);
                        } catch (RuntimeException failure) {
                            // On failure the error is logged with the payload text, and a
                            // VideoPlaybackTask of kind 3 is posted for the same token.
                            DiagnosticLog2.logError("wallpaper.video.pause_failed",
                                    payload7 + " paused=" + flag4 + " " + Diagnostics.describeFailure(failure), failure);
                            wallpaper.handler.post(new VideoPlaybackTask(wallpaper, token4, 3));
                        }
                    }
                }
        }
    }

}
