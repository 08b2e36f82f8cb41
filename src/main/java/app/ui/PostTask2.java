/*
 * Carries one WallpaperScreen and one integer action code, and run() performs the single screen
 * action that code selects. The actions cover closing the picker, switching between photo and
 * video mode, the rotation-interval popup, the sound toggle, the file manager and the upload
 * dialog, blurred snapshots, rotation ticks, refreshes and screensaver settings. Every branch
 * reads and writes fields of the shared screen directly and then returns, so one run does exactly
 * one thing. Codes 0 to 19 each have their own case, and any other code reaches the default
 * branch, which refocuses the rotate button.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import home.quiet.tv.WallpaperFilesActivity;

import java.io.IOException;
import java.util.ArrayList;

public final class PostTask2 implements Runnable {
    /**
     * Chooses the branch in run(). It is fixed at construction, so a given instance always repeats
     * the same action.
     */
    public final int actionId;
    public final WallpaperScreen screen;

    public PostTask2(WallpaperScreen screen, int actionId) {
        this.actionId = actionId;
        this.screen = screen;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only case 3 sets this, to the interval row that matches the running rotation, so that
        // row can take focus once the popup is showing.
        View selectedButton = null;
        switch (this.actionId) {
            case 0:
                WallpaperScreen wallpaperScreen = this.screen;
                Dialog dialog = wallpaperScreen.picker;
                // With no picker this action does nothing. Otherwise pickerOpen is cleared before
                // the dialog is dismissed, and KeyTracker's pending state is flushed only after
                // the dismiss.
                if (dialog != null) {
                    wallpaperScreen.pickerOpen = false;
                    dialog.dismiss();
                    KeyTracker.flushPending();
                    return;
                }
                return;
            case 1:
                WallpaperScreen wallpaperScreen2 = this.screen;
                // Switches to photo mode only from video mode: it runs the transition, clears the
                // flag and rebuilds the picker around the catalog's current entry with focus
                // requested. If the picker is already in photo mode, it just refocuses the
                // selected tile. Case 2 mirrors this for video mode.
                if (wallpaperScreen2.videoMode) {
                    wallpaperScreen2.runTransition(null);
                    this.screen.videoMode = false;
                    this.screen.rebuildPicker(this.screen.settings.copyCatalog().current, true);
                    return;
                } else {
                    wallpaperScreen2.focusSelected(wallpaperScreen2.pickerSelected);
                    return;
                }
            case 2:
                WallpaperScreen wallpaperScreen3 = this.screen;
                if (!wallpaperScreen3.videoMode) {
                    wallpaperScreen3.runTransition(null);
                    this.screen.videoMode = true;
                    this.screen.rebuildPicker(this.screen.settings.copyCatalog().current, true);
                    return;
                } else {
                    wallpaperScreen3.focusSelected(wallpaperScreen3.pickerSelected);
                    return;
                }
            case 3:
                WallpaperScreen wallpaperScreen4 = this.screen;
                float density = wallpaperScreen4.density;
                UiFactory uiFactory = wallpaperScreen4.ui;
                boolean chinese = this.screen.chinese;
                // The popup opens only over an open picker and only when no popup is already up,
                // so repeated presses cannot stack popups.
                if (this.screen.picker != null && this.screen.popup == null) {
                    WallpaperCatalog catalog = this.screen.settings.copyCatalog();
                    // Rotation needs two entries of the kind shown. For example, a photo picker
                    // with one photo shows the status message and returns without building a
                    // popup.
                    if ((this.screen.videoMode ? catalog.videoEntries() : catalog.staticEntries()).size() < 2) {
                        wallpaperScreen4.showStatus(!chinese ? this.screen.videoMode ? "Add at least two videos for rotation" : "Add at least two photos for rotation" : this.screen.videoMode ? "至少需要两个视频才能轮播" : "至少需要两张图片才能轮播", 4);
                        return;
                    }
                    // The interval only counts as selected while rotation runs in the shown mode.
                    int rotationFor = catalog.rotating && catalog.isVideoCurrent() == this.screen.videoMode ? catalog.rotationMinutes : 0;
                    // Example: rotation every 15 minutes on a video while the photo picker is
                    // shown gives rotationFor 0, so the 0 row is marked rather than 15. The popup
                    // body is a vertical LinearLayout with 6 dp padding on every side.
                    LinearLayout linearLayout = new LinearLayout(this.screen.activity);
                    linearLayout.setOrientation(1);
                    linearLayout.setPadding(this.screen.dp(6.0f), this.screen.dp(6.0f), this.screen.dp(6.0f), this.screen.dp(6.0f));
                    linearLayout.setBackgroundDrawable(uiFactory.createRoundedBackground(-436207616, 956301311, 14.0f, 1.0f));
                    // Width is the larger of the rotate button's width and 150 dp, and height
                    // wraps the rows. It is stored on the screen right away so that the popup
                    // check above sees it.
                    final PopupWindow popupWindow = new PopupWindow(linearLayout, Math.max(this.screen.rotateButton.getWidth(), this.screen.dp(150.0f)), -2, true);
                    this.screen.popup = popupWindow;
                    // PopupWindow needs a background drawable before touches outside it can
                    // dismiss it, so a fully transparent one is set here.
                    popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setElevation(this.screen.dp(10.0f));
                    ArrayList list = new ArrayList();
                    // Six fixed choices are offered. Each row's click runs TaskRunnable4 with this
                    // popup and that row's minutes.
                    for (int minutes : new int[]{0, 1, 5, 15, 30, 60}) {
                        PressTextView pressTextViewCreateButton = uiFactory.createButton(this.screen.formatMinutes(minutes), new TaskRunnable4(this.screen, popupWindow, minutes, 8));
                        pressTextViewCreateButton.setGravity(17);
                        pressTextViewCreateButton.setPadding(this.screen.dp(12.0f), 0, this.screen.dp(12.0f), 0);
                        pressTextViewCreateButton.setBackgroundDrawable(new RoundedButtonDrawable(density, 10.0f, 0, 0, false, true));
                        // The selection is shown three ways: the view's selected state, a check
                        // mark drawn into the label, and a spoken suffix added to the content
                        // description.
                        boolean selected = minutes == rotationFor;
                        String selectedSuffix = "";
                        pressTextViewCreateButton.setSelected(selected);
                        pressTextViewCreateButton.setText(CheckLabelDrawable.labelWithCheck(this.screen.formatMinutes(minutes), minutes == rotationFor, density));
                        StringBuilder sbAppend = new StringBuilder().append(this.screen.formatMinutes(minutes));
                        if (minutes == rotationFor) {
                            selectedSuffix = chinese ? "，已选" : ", selected";
                        }
                        pressTextViewCreateButton.setContentDescription(sbAppend.append(selectedSuffix).toString());
                        linearLayout.addView(pressTextViewCreateButton, new LinearLayout.LayoutParams(-1, this.screen.dp(38.0f)));
                        list.add(pressTextViewCreateButton);
                        if (minutes == rotationFor) {
                            selectedButton = pressTextViewCreateButton;
                        }
                    }
                    ((TextView) list.get(0)).setNextFocusUpId(((TextView) list.get(0)).getId());
                    ((TextView) list.get(list.size() - 1)).setNextFocusDownId(((TextView) list.get(list.size() - 1)).getId());
                    popupWindow.setOnDismissListener(new PopupDismissListener(this.screen, popupWindow, 1));
                    // The popup opens 5 dp below the rotate button. If rotationFor matches none of
                    // the six values, no row is focused here.
                    popupWindow.showAsDropDown(this.screen.rotateButton, 0, this.screen.dp(5.0f));
                    if (selectedButton != null) {
                        selectedButton.requestFocusFromTouch();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                WallpaperScreen wallpaperScreen5 = this.screen;
                WallpaperCatalog catalogCopyCatalog = wallpaperScreen5.settings.copyCatalog();
                // When a video is already current, this commits WallpaperCommand 2 after the
                // transition. A storage failure is logged and shown as status, and the mode is
                // left unchanged.
                if (catalogCopyCatalog.isVideoCurrent()) {
                    wallpaperScreen5.runTransition(null);
                    WallpaperCommand wallpaperCommand = new WallpaperCommand(this.screen, 2);
                    try {
                        wallpaperCommand.commit();
                        return;
                    } catch (IOException e) {
                        DiagnosticLog2.logFailure("wallpaper.operation.failed", e);
                        wallpaperScreen5.showStatus(!this.screen.chinese ? "Operation failed. Check TV storage and retry." : "操作失败，请检查电视存储后重试", 2);
                        return;
                    }
                }
                // Otherwise it enters video mode. It plays the last video if the catalog still
                // holds it; if not, it shows the picker with nothing selected and focuses the
                // upload button.
                if (catalogCopyCatalog.findEntry(catalogCopyCatalog.lastVideo) != null) {
                    this.screen.videoMode = true;
                    this.screen.rebuildPicker(catalogCopyCatalog.lastVideo, false);
                    this.screen.playVideo(catalogCopyCatalog.lastVideo, true, 0, null);
                    return;
                } else {
                    this.screen.videoMode = true;
                    this.screen.rebuildPicker(null, false);
                    this.screen.uploadButton.requestFocus();
                    return;
                }
            case 5:
                WallpaperScreen wallpaperScreen6 = this.screen;
                try {
                    WallpaperStore wallpaperStore = wallpaperScreen6.settings;
                    // Sound is toggled by passing the inverse of the stored flag. The blur layer
                    // is then updated from shouldShowLiveCover and the picker redrawn. A failed
                    // save skips both updates.
                    wallpaperStore.setEnabled(!wallpaperStore.copyCatalog().sound);
                    wallpaperScreen6.blurLayer.setSoundEnabled(wallpaperScreen6.shouldShowLiveCover());
                    wallpaperScreen6.updatePickerUi();
                    return;
                } catch (IOException e) {
                    DiagnosticLog2.logFailure("wallpaper.operation.failed", e);
                    wallpaperScreen6.showStatus(!this.screen.chinese ? "Operation failed. Check TV storage and retry." : "操作失败，请检查电视存储后重试", 2);
                    return;
                }
            case 6:
                WallpaperScreen wallpaperScreen7 = this.screen;
                // The picker is dismissed before the file activity starts. Its result comes back
                // to the activity under request code 7301.
                wallpaperScreen7.picker.dismiss();
                WallpaperScreen wallpaperScreen8 = this.screen;
                wallpaperScreen8.activity.startActivityForResult(new Intent(wallpaperScreen8.activity, (Class<?>) WallpaperFilesActivity.class), 7301);
                return;
            case 7:
                WallpaperScreen wallpaperScreen9 = this.screen;
                // Playback is cancelled and the transition run before the upload dialog opens.
                // Those two steps happen even when a dialog already exists, in which case nothing
                // else is done.
                wallpaperScreen9.playbackController.cancel();
                wallpaperScreen9.runTransition(null);
                WallpaperUploadController wallpaperUploadController = wallpaperScreen9.mediaStore;
                WallpaperCommand wallpaperCommand2 = new WallpaperCommand(wallpaperScreen9, 5);
                WallpaperCommand wallpaperCommand3 = new WallpaperCommand(wallpaperScreen9, 6);
                if (wallpaperUploadController.dialog == null) {
                    wallpaperUploadController.overlay = wallpaperCommand3;
                    wallpaperUploadController.uploadUrl = null;
                    UploadDialog uploadDialog = new UploadDialog(wallpaperUploadController.activity, wallpaperUploadController.chineseUi, wallpaperCommand2, wallpaperUploadController.chineseUi ? "把喜欢的壁纸，留在电视上" : "Keep your favorite wallpaper on TV", wallpaperUploadController.chineseUi ? "图片  JPG / PNG / 静态 WebP  最大 60 MB  最高保留 4K\n视频  常见视频格式  大小受电视剩余空间限制" : "Images  JPG / PNG / static WebP  Up to 60 MB  Saved up to 4K\nVideo  Common video formats  Limited by TV storage", new ActionRunnable8(wallpaperUploadController, 0), new ActionRunnable8(wallpaperUploadController, 1), wallpaperUploadController.chineseUi ? "选择图片或视频，上传后在电视上应用" : "Upload an image or video, then apply it on your TV");
                    // The new dialog's views are copied into the controller's fields, and its
                    // dismiss listener is attached before show(). The controller is restarted only
                    // after the dialog is showing.
                    wallpaperUploadController.server = uploadDialog;
                    wallpaperUploadController.dialog = uploadDialog.dialog;
                    wallpaperUploadController.statusText = uploadDialog.statusText;
                    wallpaperUploadController.watchStartLink = uploadDialog.errorText;
                    wallpaperUploadController.watchLabel = uploadDialog.reconnectButton;
                    wallpaperUploadController.qrView = uploadDialog.qrImage;
                    wallpaperUploadController.dialog.setOnDismissListener(new DismissHandler(wallpaperUploadController, uploadDialog, 16));
                    wallpaperUploadController.dialog.show();
                    wallpaperUploadController.restart();
                    return;
                }
                return;
            case 8:
                WallpaperScreen wallpaperScreen10 = this.screen;
                View container = wallpaperScreen10.container;
                // The scheduled flag is cleared before the early exits, so a later capture can be
                // scheduled even when this one is skipped. The zero-width exit also keeps the
                // height division below from dividing by zero.
                wallpaperScreen10.captureScheduled = false;
                if (!wallpaperScreen10.canRenderVideo() || container.getWidth() == 0) {
                    return;
                }
                wallpaperScreen10.capturing = true;
                wallpaperScreen10.lastFrameTime = SystemClock.uptimeMillis();
                String cacheKey = wallpaperScreen10.cacheKey();
                // The snapshot is at most 320 px wide and keeps the container's aspect ratio. For
                // example, 1920×1080 gives width 320 and height 1080·320/1920 = 180, and height is
                // never below 1.
                int width = Math.min(320, container.getWidth());
                int height = Math.max(1, Math.round((float) (container.getHeight() * width) / container.getWidth()));
                String weatherSignature = wallpaperScreen10.weatherSignature();
                boolean coverSettled = false;
                // The cover counts as settled when blur is not progressive or the remaining blur
                // rounds to zero. For example, blur 20 at progress 0.98 leaves 0.4, which rounds
                // to 0.
                if (!wallpaperScreen10.progressive() || Math.round(wallpaperScreen10.wallpaperBlur * (1.0f - wallpaperScreen10.progress)) == 0) {
                    coverSettled = true;
                }
                // A weather preview is captured through the preview renderer's thread. Any other
                // case captures from the blur layer, and the callback's last argument tells the
                // two sources apart.
                if (wallpaperScreen10.weatherPreviewing && wallpaperScreen10.isWeatherActive()) {
                    WallpaperTextureView previewView = wallpaperScreen10.preview;
                    BitmapCallback3 bitmapCallback = new BitmapCallback3(wallpaperScreen10, cacheKey, weatherSignature, coverSettled, 0);
                    QuietWallpaperRenderer renderer = previewView.renderer;
                    // If the render thread no longer accepts tasks, hand the callback to the main thread.
                    if (!renderer.handler.post(new SnapshotTask(renderer, bitmapCallback, width, height))) {
                        renderer.owner.mainHandler.post(new NullCallbackTask(bitmapCallback, 1));
                    }
                    return;
                } else {
                    wallpaperScreen10.blurLayer.snapshot(width, height, new BitmapCallback3(wallpaperScreen10, cacheKey, weatherSignature, coverSettled, 1));
                    return;
                }
            case 9:
                WallpaperScreen wallpaperScreen11 = this.screen;
                View pressedTile = (View) wallpaperScreen11.tileViews.get(wallpaperScreen11.pressedKey);
                // The delete dialog opens only if the focused pressedTile still holds focus and the
                // picker is still showing. A request that arrives after focus moved does nothing.
                if (pressedTile == null || !pressedTile.hasFocus()) {
                    return;
                }
                WallpaperScreen wallpaperScreen12 = this.screen;
                if (wallpaperScreen12.picker == null || !wallpaperScreen12.picker.isShowing()) {
                    return;
                }
                // longPressed is set before the confirm dialog opens. The dialog receives the
                // highlight state, press start and pressed key as they are at this moment.
                this.screen.longPressed = true;
                WallpaperScreen wallpaperScreen13 = this.screen;
                wallpaperScreen13.confirmDelete(wallpaperScreen13.highlightState, this.screen.pressStart, this.screen.pressedKey);
                return;
            case 10:
                WallpaperScreen wallpaperScreen14 = this.screen;
                WallpaperCatalog catalog = wallpaperScreen14.settings.copyCatalog();
                // A rotation tick is dropped without rescheduling while in screensaver mode,
                // inactive, transitioning, with the picker open, or with rotation off.
                if (wallpaperScreen14.screensaverMode || !wallpaperScreen14.active || wallpaperScreen14.transitioning || wallpaperScreen14.picker != null || !catalog.rotating) {
                    return;
                }
                if (!catalog.isVideoCurrent()) {
                    try {
                        WallpaperStore wallpaperStore3 = wallpaperScreen14.settings;
                        // Photo rotation advances a copy of the catalog and saves it while holding
                        // the store's lock. The next tick is scheduled whether the save succeeded
                        // or not.
                        synchronized (wallpaperStore3) {
                            WallpaperCatalog nextCatalog = wallpaperStore3.catalog.copy();
                            nextCatalog.advanceRotation();
                            wallpaperStore3.saveCatalog(nextCatalog);
                        }
                        wallpaperScreen14.showWallpaper(null, wallpaperScreen14.settings.copyCatalog().current, true);
                    } catch (IOException e) {
                        wallpaperScreen14.showStatus(!this.screen.chinese ? "Unable to save wallpaper settings" : "壁纸设置保存失败", 2);
                    }
                    this.screen.scheduleRotation();
                    return;
                }
                // Video rotation skips keys in failedKeys. When no other key is left, for example
                // when every other video has failed, it only reschedules; otherwise playVideo
                // receives the interval and no reschedule happens here.
                String nextKey = catalog.nextExcluding(catalog.current, wallpaperScreen14.failedKeys);
                if (nextKey != null && !nextKey.equals(catalog.current)) {
                    wallpaperScreen14.playVideo(nextKey, true, catalog.rotationMinutes, null);
                    return;
                } else {
                    wallpaperScreen14.scheduleRotation();
                    return;
                }
            case 11:
                WallpaperScreen wallpaperScreen15 = this.screen;
                // A refresh is ignored during a transition. With the picker open and a load in
                // progress only the picker UI is updated; otherwise the picker is rebuilt, keeping
                // focus on a tile if any tile had it.
                if (wallpaperScreen15.transitioning) {
                    return;
                }
                if (wallpaperScreen15.picker != null) {
                    if (wallpaperScreen15.playbackController.loading) {
                        wallpaperScreen15.updatePickerUi();
                        return;
                    }
                    boolean tileFocused = false;
                    for (View tile : (java.util.Collection<View>) wallpaperScreen15.tileViews.values()) {
                        if (tile.hasFocus()) {
                            tileFocused = true;
                        }
                    }
                    wallpaperScreen15.rebuildPicker(wallpaperScreen15.pickerSelected, tileFocused);
                    return;
                }
                // Without a picker, the current wallpaper is shown again, but only while the
                // screen is active.
                if (wallpaperScreen15.active) {
                    wallpaperScreen15.showWallpaper(null, wallpaperScreen15.currentWallpaperKey(), true);
                    return;
                }
                return;
            case 12:
                // Unlike case 14, this bumps effectRevision before resetting the state.
                this.screen.effectRevision++;
                this.screen.resetState();
                return;
            case 13:
                this.screen.blurRenderer.onSourceChanged();
                this.screen.reportStatus();
                return;
            case 14:
                this.screen.resetState();
                return;
            case 15:
                WallpaperScreen wallpaperScreen16 = this.screen;
                // The remover runs at most once: the field is cleared after it runs, and the
                // window background is then removed.
                TaskRunnable2 taskRunnable2 = wallpaperScreen16.windowBackgroundRemover;
                if (taskRunnable2 != null) {
                    taskRunnable2.run();
                    this.screen.windowBackgroundRemover = null;
                    this.screen.activity.getWindow().setBackgroundDrawable(null);
                    return;
                }
                return;
            case 16:
                this.screen.restoreFocus();
                return;
            case 17:
                WallpaperScreen wallpaperScreen17 = this.screen;
                WallpaperStore wallpaperStore2 = wallpaperScreen17.settings;
                ScreensaverSettings screensaverSettingsLoadScreensaver = wallpaperScreen17.loadScreensaver();
                String selectedKey = wallpaperScreen17.pickerSelected;
                if (screensaverSettingsLoadScreensaver == null || selectedKey == null) {
                    return;
                }
                // Each run takes a new pickerIndex number, and that number is passed to the load
                // callback together with the key.
                int request = wallpaperScreen17.pickerIndex + 1;
                wallpaperScreen17.pickerIndex = request;
                // A "daily" selection whose image is not cached is loaded first and saved through
                // the callback. Any other selection is saved right away, with true as the second
                // argument.
                if ("daily".equals(selectedKey) && !wallpaperStore2.isDailyCached(wallpaperStore2.copyCatalog().dailyImages.get(wallpaperStore2.copyCatalog().dailySource))) {
                    wallpaperScreen17.playbackController.requestLoad(DesktopBackupManager.wallpaperSource(wallpaperScreen17.playbackController.prefs.copyCatalog()), false, false, new ImageLoadCallback(wallpaperScreen17, request, selectedKey));
                    return;
                } else {
                    wallpaperScreen17.saveScreensaver(screensaverSettingsLoadScreensaver.withMediaId(selectedKey), true);
                    return;
                }
            case 18:
                WallpaperScreen wallpaperScreen18 = this.screen;
                ScreensaverSettings screensaverSettingsLoadScreensaver2 = wallpaperScreen18.loadScreensaver();
                if (screensaverSettingsLoadScreensaver2 != null) {
                    // Cases 18 and 19 each flip one screensaver flag and save with false. Both do
                    // nothing when no screensaver settings load.
                    wallpaperScreen18.saveScreensaver(screensaverSettingsLoadScreensaver2.withShowTime(!screensaverSettingsLoadScreensaver2.showTime), false);
                    return;
                }
                return;
            case 19:
                WallpaperScreen wallpaperScreen19 = this.screen;
                ScreensaverSettings screensaverSettingsLoadScreensaver3 = wallpaperScreen19.loadScreensaver();
                if (screensaverSettingsLoadScreensaver3 != null) {
                    wallpaperScreen19.saveScreensaver(screensaverSettingsLoadScreensaver3.withShowWeather(!screensaverSettingsLoadScreensaver3.showWeather), false);
                    return;
                }
                return;
            default:
                WallpaperScreen wallpaperScreen20 = this.screen;
                // The rotate button is focused only while the picker exists and the button is
                // actually shown.
                if (wallpaperScreen20.picker != null && this.screen.rotateButton.isShown()) {
                    wallpaperScreen20.rotateButton.requestFocusFromTouch();
                    return;
                }
                return;
        }
    }
}
