/*
 * Carries a target, a payload and a kind code, and on run performs one of twelve numbered updates
 * or a default one, casting both slots per branch. Kinds 0 and 1 finish or report a failed
 * wallpaper import for WallpaperFilesActivity, as posted by DispatchTask2. Kinds 2 and 3 update a
 * QuietWallpaperRenderer's matrix or handle its error, and kind 4 completes a remote video-service
 * binding. The remaining kinds cancel a service callback, drive region and settings pages and the
 * weather settings sheet, add a back-press lifecycle observer, or fetch the audio manager. Several
 * branches first check a destroyed, released or finished flag, so a late run leaves a torn-down
 * owner alone.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;

import app.audio.AudioServices;
import app.core.BlockingGate;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.WallpaperFilesActivity;
import home.quiet.tv.WallpaperService;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public UiUpdateTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                WallpaperFilesActivity imageModal = (WallpaperFilesActivity) target;
                ThemeInfo imported = (ThemeInfo) payload;
                // The activity may have been destroyed while the import ran, so the result is set
                // and finish called only if it is still alive. The theme id is returned under the
                // "wallpaper" extra.
                if (!imageModal.destroyed) {
                    imageModal.setResult(
                            Activity.RESULT_OK, new Intent().putExtra("wallpaper", imported.themeId)
                    );
                    imageModal.finish();
                }
                break;
            }
            case 1: {
                WallpaperFilesActivity imageModalA = (WallpaperFilesActivity) target;
                String error = (String) payload;
                if (!imageModalA.destroyed) {
                    // Clearing importing and re-enabling the list lets the user choose again. Each
                    // failure run appends a new retry button to rootLayout and gives it focus.
                    imageModalA.importing = false;
                    imageModalA.fileList.setEnabled(true);
                    imageModalA.statusText.setText("导入失败：" + error);
                    SilentButton retry = new SilentButton(imageModalA);
                    retry.setText("重新选择");
                    retry.setOnClickListener(
                            new WallpaperFilesClickListener(imageModalA, 0)
                    );
                    imageModalA.rootLayout.addView(retry);
                    retry.requestFocus();
                }
                break;
            }
            case 2: {
                QuietWallpaperRenderer hdimageItem = (QuietWallpaperRenderer) target;
                // The payload's values are copied into the renderer's existing viewMatrix, then a
                // frame is requested so it is drawn with them.
                hdimageItem.viewMatrix.set((Matrix) payload);
                hdimageItem.requestFrame();
                break;
            }
            case 3: {
                QuietWallpaperRenderer imageModalB = (QuietWallpaperRenderer) target;
                Throwable error = (Throwable) payload;
                // Once the owner is released nothing happens. Otherwise the listener is shown and,
                // if a delegate exists, failure code 5 is reported with the surface's epoch, but
                // only while that surface is still current.
                if (!imageModalB.owner.released) {
                    Listener errorListener = imageModalB.owner.listener;
                    if (error.getMessage() != null) {
                        error.getMessage();
                    }
                    errorListener.show();
                    DeviceRules fallback = imageModalB.owner.delegate;
                    if (fallback != null) {
                        String reason = error.getMessage();

                        WallpaperVideoSurface target3 = (WallpaperVideoSurface) fallback.host;
                        VideoWallpaper self = target3.owner;

                        Handler handler = VideoWallpaper.backgroundHandler;
                        if (self.isCurrent(target3)) {
                            DiagnosticLog2.logInfo(
                                    "wallpaper.video.gpu_unavailable", reason
                            );
                            target3.owner.reportFailure(target3.epoch, 5);
                        }
                    }
                }
                break;
            }
            case 4: {
                InstallServiceConnection connection = (InstallServiceConnection) target;
                IBinder binder = (IBinder) payload;
                VideoSession session = connection.owner;
                String servicePackage = session.name;
                // A binding that arrives after the session finished or was released is ignored.
                // The binder and a Messenger over it are stored before any call that can throw.
                if (!session.finished && !session.released) {
                    session.binder = binder;
                    session.serviceMessenger = new Messenger(binder);
                    try {
                        // linkToDeath throws RemoteException if the binder is already dead; any
                        // RemoteException in this block ends in stopRemote("bind_failed").
                        binder.linkToDeath(session.deathRecipient, 0);
                        session.deathLinked = true;
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("surface", session.surface);
                        bundle.putParcelable("file", null);
                        bundle.putString("uri", session.buildUri().toString());
                        bundle.putBoolean("softwareOnly", session.softwareOnly);
                        bundle.putInt("rotation", session.source.count);
                        bundle.putString("context", servicePackage);
                        bundle.putLong("offset", 0L);
                        bundle.putLong("length", 0L);
                        bundle.putBoolean("sound", session.muted);
                        bundle.putBoolean("paused", session.looped);
                        // remoteActive is set before message 1 carries the session settings bundle
                        // to the service.
                        session.remoteActive = true;
                        session.sendMessage(1, bundle);
                        DiagnosticLog2.logInfo(
                                "wallpaper.video.remote",
                                servicePackage + " phase=bound session=" + session.sessionId
                        );
                    } catch (RemoteException e) {
                        session.stopRemote("bind_failed");
                    }
                }
                break;
            }
            case 5: {
                WallpaperService moduleB = (WallpaperService) target;
                WallpaperEventReporter error = (WallpaperEventReporter) payload;
                // Removes any pending post of this reporter from the main handler; if none is
                // queued, this does nothing.
                moduleB.mainHandler.removeCallbacks(error);
                break;
            }
            case 6: {
                RegionPicker trafficItem = (RegionPicker) target;
                // The region is applied first, then the keyboard is hidden and focus moves to the
                // confirm button.
                trafficItem.selectRegion((GeoResult) payload);
                trafficItem.hideKeyboard();
                trafficItem.confirmButton.requestFocus();
                break;
            }
            case 7: {
                DesktopSettingsPage menuImport = (DesktopSettingsPage) target;
                SettingsLaunchAttempt attempt = (SettingsLaunchAttempt) payload;
                AppManagementActivity activity = menuImport.activity;
                HomePrefs prefs =
                        new HomePrefs(activity, 2);
                // settingsEntry is cleared in both outcomes. Only the message differs: info when
                // confirmScopeRequest returns true, error otherwise, each in Chinese or English
                // per useChineseText.
                if (prefs.confirmScopeRequest(attempt, true, "user")) {
                    menuImport.settingsEntry = null;
                    menuImport.showInfo(activity.useChineseText
                            ? "已记住当前电视的打开方式"
                            : "Opening method saved for this TV");
                } else {
                    menuImport.settingsEntry = null;
                    menuImport.showError(activity.useChineseText
                            ? "入口已变化或测试已过期，请重新打开设置"
                            : "The entry changed or the test expired; open settings again");
                }
                break;
            }
            case 8: {
                WeatherSettingsSheet imageItem = (WeatherSettingsSheet) target;
                Bundle state = (Bundle) payload;
                // Restores saved state only while a dialog exists.
                if (imageItem.dialog != null) {
                    // The focused view is looked up by the tag saved under "focus". The saved
                    // scroll is multiplied by uiScale and rounded, so 120.0 at scale 1.5 scrolls
                    // to 180; a missing value gives 0.
                    View view = imageItem.dialog.root.findViewWithTag(
                            state.getString("focus", "")
                    );
                    if (view != null) view.requestFocusFromTouch();
                    imageItem.dialog.scrollView.scrollTo(
                            0,
                            Math.round(
                                    state.getFloat("scroll")
                                            * imageItem.activity.uiScale
                            )
                    );
                }
                break;
            }
            case 9: {
                WeatherSettingsSheet moduleChinaA = (WeatherSettingsSheet) target;
                SheetDialog dialog = (SheetDialog) payload;
                // Rebuilds only if the payload is still the current dialog and the page is not
                // "consent", so a post for an older dialog is ignored.
                if (moduleChinaA.dialog == dialog
                        && !moduleChinaA.page.equals("consent")) {
                    moduleChinaA.rebuild();
                }
                break;
            }
            case 10: {
                WeatherSettingsSheet moduleChinaB = (WeatherSettingsSheet) target;
                Runnable onChanged = (Runnable) payload;
                // The tracker refreshes before the rows are redrawn, and the caller's callback
                // runs last.
                moduleChinaB.tracker.forceRefresh();
                moduleChinaB.refreshRows();
                onChanged.run();
                break;
            }
            case 11: {
                androidx.activity.ComponentActivity optionsTask = (androidx.activity.ComponentActivity) target;
                androidx.activity.OnBackPressedDispatcher listener = (androidx.activity.OnBackPressedDispatcher) payload;
                // Adds an observer to the activity's lifecycle that is given both the dispatcher
                // and the activity.
                optionsTask.getLifecycle().addObserver(new androidx.activity.f_2(listener, optionsTask));
                break;
            }
            default: {
                Context options = (Context) target;
                BlockingGate completion = (BlockingGate) payload;
                // The static field is assigned before openGate, so anything released by the gate
                // finds it already set.
                AudioServices.audioManager = (AudioManager) options.getSystemService(Context.AUDIO_SERVICE);
                completion.openGate();
                break;
            }
        }
    }
}
