/*
 * Runs one of many small jobs chosen by kind, casting receiver and argument to the types that kind
 * expects and using token as a request, generation, count or state value. Kinds such as 17, 7, 5,
 * 14, 21, 15, 20 and 12 do blocking work (decoding, file resolution, QR encoding, server start,
 * lookups) and post a follow-up carrying the same token, sometimes another TaskRunnable (17 to 18,
 * 7 to 8, 5 to 3). Many UI-side kinds first compare token with the receiver's current generation
 * and drop results that no longer match, recycling bitmaps or deleting files where they do so. Any
 * kind without its own case is handled as a popup selection.
 */
package app.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import compat.ViewFields;
import app.dialog.ActionTask;
import app.tasks.VerifyResultTask;
import app.ui.AppsPanel;
import app.ui.FileLoadTask2;
import app.ui.FailureNotifier;
import app.ui.IconLoadTask;
import app.ui.BatchIconDialog;
import app.ui.BootSettingsController;
import app.ui.BootTarget;
import app.ui.CatalogStore;
import app.ui.ChildModePanel;
import app.ui.ChildQrCard;
import app.ui.CoverSheetController;
import app.ui.DesktopBackupManager;
import app.ui.DesktopBackupSheet;
import app.ui.DiagnosticArchive;
import app.ui.DispatchTask;
import app.ui.MediaDraft;
import app.ui.FileTaskRunnable;
import app.ui.InstallTask;
import app.ui.DiagnosticLog2;
import app.ui.StorageFiles;
import app.ui.FileEntry;
import app.ui.FileToolsController;
import app.ui.HelpSheet;
import app.events.Notifier;
import app.ui.ScreensaverController;
import app.ui.HomePreview;
import app.ui.HomeStateKey;
import app.ui.ComponentChecker;
import app.ui.BatchModePanel;
import app.ui.AssetStreamSource;
import app.ui.IndexListener;
import app.ui.AppEntry2;
import app.ui.InputRoute;
import app.ui.MediaImportDialog;
import app.ui.MediaImporter;
import app.ui.TaskState;
import app.ui.AppHelpers;
import app.ui.AvatarStore;
import app.ui.Toaster;
import app.ui.PinHasher;
import app.ui.ThreadTask;
import app.ui.QuietTvUtils;
import app.ui.ResultTask;
import app.ui.DeferredAction2;
import app.ui.ThumbnailView;
import app.ui.FocusAwareDialog;
import app.ui.UploadController;
import app.ui.UploadServer;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.ChildQuizActivity;
import home.quiet.tv.HomeActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;

public final class TaskRunnable implements Runnable {
    /**
     * receiver is the object the chosen case acts on and argument is its payload; both are cast
     * unchecked in run(), so pairing a kind with the wrong types fails with ClassCastException
     * only when the job runs.
     */
    public final Object receiver, argument;
    /**
     * token holds whatever id, generation, count or state the case needs; kind picks the branch,
     * and any value without its own case falls to the default popup-selection branch.
     */
    public final int token, kind;

    /**
     * Parameter order is receiver, token, argument, kind; calls that pass an int second, such as
     * the kind 18 and kind 8 jobs posted below, resolve to this constructor.
     */
    public TaskRunnable(Object arg1, int arg2, Object arg3, int arg4) {
        this.kind = arg4;
        this.receiver = arg1;
        this.token = arg2;
        this.argument = arg3;
    }

    @Override public final void run() {
        switch(this.kind) {
            case 20:
                {
                    final FileToolsController controller = (FileToolsController)this.receiver;
                    final Uri uri = (Uri)this.argument;
                    final int requestId = this.token;
                    final Handler handler = controller.mainHandler;
                    // The Uri is resolved here and the controller hears back on its handler with
                    // the same requestId either way: InstallTask on success, FileTaskRunnable on
                    // any IOException or RuntimeException.
                    try {
                        final FileEntry entry = StorageFiles.resolveFile(controller.host, uri);
                        handler.post(new InstallTask(controller, requestId, entry));
                    }
                    catch(IOException | RuntimeException e) {
                        handler.post(new FileTaskRunnable(controller, requestId, 0));
                    }
                    return;
                }
            case 22:
                {
                    final ThumbnailView view = (ThumbnailView)this.receiver;
                    final int requestId = this.token;
                    final Bitmap bitmap = (Bitmap)this.argument;
                    if(requestId != view.loadGeneration) {
                        // stale result: release the bitmap nobody will show
                        if(bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    else {
                        // Only the current load is applied: the bitmap is stored, the shader
                        // rebuilt, visibility and redraw updated, and the listener run last so it
                        // sees the finished state.
                        view.avatarBitmap = bitmap;
                        view.loaded = bitmap == null;
                        view.updateShader();
                        view.setVisibility((view.hideWhenEmpty && !view.loaded ? View.VISIBLE : View.GONE));
                        view.invalidate();
                        final DeferredAction2 callback = view.loadListener;
                        if(callback != null) {
                            callback.run();
                        }
                    }
                    return;
                }
            case 23:
                {
                    final HelpSheet sheet = (HelpSheet)this.receiver;
                    final int requestId = this.token;
                    final CatalogStore status = (CatalogStore)this.argument;
                    // Both checks are needed: a closed sheet has no views to fill, and a different
                    // generation means a newer request has replaced this one.
                    if(sheet.isSheetOpen() && requestId == sheet.generation) {
                        final TextView summaryView = sheet.memoryView;
                        if(summaryView != null) {
                            // The CatalogStore pair holds the summary text in host and the
                            // partition text in backing.
                            final String summary = (String)status.host;
                            final String partitions = (String)status.backing;
                            summaryView.setText(summary);
                            sheet.storageView.setText(partitions);
                            // The content description joins a fixed label with the partitions text
                            // so screen readers hear both; storageView is written only when
                            // memoryView exists.
                            sheet.storageView.setContentDescription("\u5e94\u7528\u53ef\u8bbf\u95ee\u7684\u6570\u636e\u5206\u533a  " + partitions);
                        }
                    }
                    return;
                }
            case 10:
                {
                    final DispatchTask task = (DispatchTask)this.receiver;
                    final int actionId = this.token;
                    final View input = (EditText)this.argument;
                    // The task runs before any focus change, and only action id 3 hands focus back
                    // to the input field; other ids leave focus untouched by this case.
                    task.run();
                    if(actionId == 3) {
                        input.requestFocus();
                    }
                    return;
                }
            case 11:
                {
                    final ChildQuizActivity activity = (ChildQuizActivity)this.receiver;
                    final String answer = (String)this.argument;
                    final int attempt = this.token;
                    boolean correct = false;
                    // The check runs on whatever thread runs this job; the outcome, with the
                    // attempt number, is posted to the activity's main handler as VerifyResultTask
                    // kind 3.
                    try {
                        correct = PinHasher.verifyPin(answer, activity.childRules.getCredential());
                    }
                    catch(RuntimeException e) {
                        // an unreadable stored value counts as a wrong answer
                    }
                    activity.mainHandler.post(new VerifyResultTask(activity, attempt, correct, 3));
                    return;
                }
            case 18:
                {
                    final FileToolsController controller = (FileToolsController)this.receiver;
                    final int requestId = this.token;
                    final Bitmap bitmap = (Bitmap)this.argument;
                    // The result applies only while the controller is alive and still waiting on
                    // this requestToken; otherwise it is ignored.
                    if(controller.isAlive() && requestId == controller.requestToken) {
                        controller.busy = false;
                        controller.placeholder = bitmap;
                        // A null bitmap, which kind 17 produces when decodeFile fails, switches to
                        // the detail phase with an error message and drops the restored draft
                        // before rendering.
                        if(bitmap == null) {
                            controller.errorMessage = "\u539f\u9884\u89c8\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u8fd4\u56de\u540e\u91cd\u8bd5";
                            controller.restoredDraft = null;
                            controller.phase = "detail";
                        }
                        controller.render();
                    }
                    return;
                }
            case 24:
                {
                    final HomeActivity activity = (HomeActivity)this.receiver;
                    final int exitToken = this.token;
                    final Runnable action = (Runnable)this.argument;
                    // A token that differs from wallpaperExitToken is treated as ordinary
                    // activity: the idle timer restarts, but only with no open dialogs, the
                    // activity started and focused, and key actions allowed.
                    if(exitToken != activity.wallpaperExitToken) {
                        if(activity.openDialogs.isEmpty() && activity.isStarted() && activity.hasWindowFocus() && activity.isKeyActionAllowed()) {
                            final ScreensaverController overlay = activity.remoteKeys;
                            if(overlay != null) {
                                overlay.restartIdleTimer();
                            }
                        }
                    }
                    else {
                        // A matching token means the wallpaper exit is ready, so it is logged and
                        // the stored action runs.
                        activity.logEvent("wallpaper_exit_ready");
                        action.run();
                    }
                    return;
                }
            case 28:
                {
                    final BatchModePanel page = (BatchModePanel)this.receiver;
                    final int loadId = this.token;
                    final Throwable error = (RuntimeException)this.argument;
                    // A failure from an older load is ignored. The status text is picked by
                    // selectByMode from the pair, emptyView gets the exception message, and
                    // restoreFocusIfPending is called last.
                    if(loadId == page.loadGeneration) {
                        page.statusView.setText(page.activity3.selectByMode("\u56fe\u6807\u5e93\u8bfb\u53d6\u5931\u8d25", "Unable to load icon library"));
                        page.statusView.setVisibility(View.VISIBLE);
                        page.emptyView.setText(error.getMessage());
                        page.restoreFocusIfPending();
                    }
                    return;
                }
            case 17:
                {
                    final FileToolsController controller = (FileToolsController)this.receiver;
                    final MediaDraft session = (MediaDraft)this.argument;
                    final int requestId = this.token;
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // The sample size only doubles. Example: a 4000x3000 source gives 2000x1500 at
                    // 2, 1000x750 at 4 (height still over 720), then 500x375 at 8, so the preview
                    // decodes at one eighth scale.
                    options.inSampleSize = 1;
                    // halve until the preview fits into 1280x720
                    while(session.width / options.inSampleSize > 1280 || session.height / options.inSampleSize > 720) {
                        options.inSampleSize = options.inSampleSize * 2;
                    }
                    final Bitmap bitmap = BitmapFactory.decodeFile(session.findFile().getPath(), options);
                    // decodeFile yields null when the file can't be decoded; either way the result
                    // goes back as kind 18 with the same requestId, where it is applied or
                    // ignored.
                    controller.mainHandler.post(new TaskRunnable(controller, requestId, bitmap, 18));
                    return;
                }
            case 26:
                {
                    final HomePreview preview = (HomePreview)this.receiver;
                    final int loadId = this.token;
                    final HomeStateKey state = (HomeStateKey)this.argument;
                    // Applies only to the current load and only while wallpaperReady is false, so
                    // a late failure can't replace a preview that has already loaded.
                    if(loadId == preview.generation && !preview.wallpaperReady) {
                        // Clearing pendingSpec and storing the failed key as lastSpec makes the
                        // following updateViews render for that key.
                        preview.pendingSpec = null;
                        preview.lastSpec = state;
                        // updateViews shows "\u684c\u9762\u9884\u89c8\u65e0\u6cd5\u8bfb\u53d6" / "Unable to load desktop preview" for the failed key
                        preview.updateViews();
                        preview.invalidate();
                    }
                    return;
                }
            case 27:
                {
                    final BatchIconDialog dialog = (BatchIconDialog)this.receiver;
                    final String error = (String)this.argument;
                    final int count = this.token;
                    // token carries the replaced-icon count and argument an error text, with null
                    // meaning success. Both busy flags are cleared first, even when the dialog is
                    // already released.
                    dialog.rendering = false;
                    dialog.stopping = false;
                    if(error == null) {
                        // On success the icon cache is cleared and presets run whether or not the
                        // dialog is released; only the result screen below needs a live dialog.
                        ComponentChecker.clearIconCache(dialog.context, "");
                        dialog.presets.run();
                        if(!dialog.released) {
                            dialog.custom.setActionsVisible(true);
                            dialog.custom.applyFixedSize(280.0F, 420.0F);
                            dialog.custom.contentLayout.removeAllViews();
                            dialog.custom.buttonBar.removeAllViews();
                            // Content and button bar are emptied before the message and one Done
                            // button go in, and that button takes focus; a count of 5 gives
                            // "Replaced 5 icons" in the English text.
                            dialog.custom.addMessage(dialog.localize("\u5df2\u66ff\u6362 " + count + " \u4e2a\u56fe\u6807", "Replaced " + count + " icons"));
                            dialog.custom.addButtonToBar(dialog.localize("\u5b8c\u6210", "Done"), new IconLoadTask(dialog, 0)).requestFocus();
                        }
                    }
                    else if(!dialog.released) {
                        // The failure screen is larger than the success one (320x480 against
                        // 280x420), can be cancelled, and shows the error text with a single
                        // button.
                        dialog.custom.setActionsVisible(true);
                        dialog.custom.applyFixedSize(320.0F, 480.0F);
                        dialog.custom.dialog.setCancelable(true);
                        dialog.custom.contentLayout.removeAllViews();
                        dialog.custom.buttonBar.removeAllViews();
                        dialog.custom.addMessage(error);
                        dialog.custom.addButtonToBar(dialog.localize("\u5173\u95ed\u5e76\u91cd\u65b0\u5339\u914d", "Close and match again"), new IconLoadTask(dialog, 0));
                    }
                    return;
                }
            case 9:
                {
                    final ChildModePanel panel = (ChildModePanel)this.receiver;
                    final DesktopBackupManager prompt = (DesktopBackupManager)this.argument;
                    final int state = this.token;
                    ((FocusAwareDialog)prompt.dialog).dismiss();
                    DiagnosticLog2.logInfo("child.timer.settings", "state=".concat(StatusCodes.getStateName(state)));
                    // When launchExternal reports failure, the panel shows a toast instead.
                    if(!QuietTvUtils.launchExternal(panel.activity, "child.timer.settings", new Intent("android.settings.ACCESSIBILITY_SETTINGS"))) {
                        panel.showToast("\u672a\u627e\u5230\u53ef\u7528\u8bbe\u7f6e\u5165\u53e3\uff0c\u8bf7\u4ece\u7535\u89c6\u7cfb\u7edf\u8bbe\u7f6e\u8fdb\u5165\u65e0\u969c\u788d");
                    }
                    return;
                }
            case 2:
                {
                    final CoverSheetController controller = (CoverSheetController)this.receiver;
                    final int requestId = this.token;
                    final File file = (File)this.argument;
                    // A file that arrives for a closed dialog or an older generation is deleted
                    // instead of previewed.
                    if(controller.dialogHolder != null && requestId == controller.generation) {
                        controller.candidateFile = file;
                        try {
                            // OutOfMemoryError is caught along with RuntimeException, so an
                            // oversized image ends as a failed preview instead of crashing.
                            controller.candidateBitmap = AvatarStore.decodeSampled(file, 360);
                        }
                        catch(RuntimeException | OutOfMemoryError e) {
                            controller.candidateBitmap = null;
                        }
                        // Failure resets the default cover, clears receiving and sets an error
                        // message; success clears the message. Both paths then end committing,
                        // refresh status and return focus to the view that held it before.
                        if(controller.candidateBitmap == null) {
                            controller.resetToDefaultCover();
                            controller.receiving.set(false);
                            controller.statusMessage = "\u65e0\u6cd5\u9884\u89c8\u5c01\u9762\uff0c\u8bf7\u91cd\u65b0\u4e0a\u4f20";
                        }
                        else {
                            controller.statusMessage = "";
                        }
                        controller.setCommitting(false);
                        controller.refreshStatus();
                        final View focusTarget = controller.previousFocus;
                        if(focusTarget != null) {
                            focusTarget.requestFocus();
                        }
                    }
                    else {
                        AvatarStore.deleteQuietly(file);
                    }
                    return;
                }
            case 0:
                {
                    // The set's iterator walks a snapshot, so subscriptions added or removed by
                    // callbacks during the loop don't disturb it.
                    final CopyOnWriteArraySet<Subscription> subscriptions = (CopyOnWriteArraySet<Subscription>)this.receiver;
                    final int flag = this.token;
                    final ResultCallback callback = (ResultCallback)this.argument;
                    for(Subscription subscription : subscriptions) {
                        // Delivered subscriptions are skipped. Each of the rest gets the flag
                        // marked in its sink unless the flag is -1, is marked cancelled, and then
                        // has its key handed to the callback, in that order.
                        if(!subscription.delivered) {
                            if(flag != -1) {
                                subscription.sink.markSelected(flag);
                            }
                            subscription.cancelled = true;
                            callback.accept2(subscription.key);
                        }
                    }
                    return;
                }
            case 1:
                {
                    final Notifier notifier = (Notifier)this.receiver;
                    // Token and argument are forwarded unchanged to the notifier's delegate; this
                    // case makes no checks of its own.
                    notifier.delegate.deliver(this.token, this.argument);
                    return;
                }
            case 3:
                {
                    final AppsPanel panel = (AppsPanel)this.receiver;
                    final Boolean result = (Boolean)this.argument;
                    final int state = this.token;
                    final AppManagementActivity activity = panel.activity;
                    // Nothing is shown once the activity is finishing or destroyed. The Boolean
                    // comes from kind 5: TRUE means no installed entry was found, null means the
                    // lookup threw, and FALSE picks a message by state, with 0 choosing the first
                    // text.
                    if(!activity.isFinishing() && !QuietTvUtils.isActivityDestroyed(activity)) {
                        if(Boolean.TRUE.equals(result)) {
                            Toaster.showSuccess(activity, "\u5e94\u7528\u5df2\u5378\u8f7d");
                        }
                        else if(result == null) {
                            Toaster.showWarning(activity, "\u5378\u8f7d\u7ed3\u679c\u6682\u65e0\u6cd5\u6838\u5bf9\uff0c\u8bf7\u5237\u65b0\u5e94\u7528\u5217\u8868");
                        }
                        else {
                            Toaster.forActivity(activity).enqueue((state == 0 ? "\u5df2\u53d6\u6d88\u5378\u8f7d" : "\u5378\u8f7d\u5c1a\u672a\u5b8c\u6210\uff0c\u8bf7\u6838\u5bf9\u5e94\u7528\u72b6\u6001"), 0);
                        }
                    }
                    return;
                }
            case 25:
                {
                    final HomeActivity activity = (HomeActivity)this.receiver;
                    final int page = this.token;
                    final String selected = (String)this.argument;
                    final WeakReference instance = HomeActivity.activeInstance;
                    // Opens app management on the given page; the two boolean extras are true only
                    // when the selection is wallpaper or clock, and a null selection gives false
                    // for both because equals is called on the literal.
                    activity.startActivity(activity.intentFor(AppManagementActivity.class).putExtra("management-page", page).putExtra("quick-selected", selected).putExtra("desktop-background-entry", "wallpaper".equals(selected)).putExtra("desktop-clock-entry", "clock".equals(selected)));
                    return;
                }
            case 16:
                {
                    final MediaImportDialog dialog = (MediaImportDialog)this.receiver;
                    final int requestId = this.token;
                    final LinearLayout list = (LinearLayout)this.argument;
                    // Only the current, still shown dialog is handled, and only once the list is
                    // attached; before that pickerPending is left as it was.
                    if(dialog.dialog != null && requestId == dialog.generation) {
                        // ensures ViewFields is initialised before the view checks
                        final Field viewField = ViewFields.cachedField;
                        if(list.isAttachedToWindow()) {
                            dialog.pickerPending = false;
                            View target = null;
                            // Focus goes to the source tagged with the current sourceType, else to
                            // the list's first child; requestFocusFromTouch and
                            // requestRectangleOnScreen then focus it and scroll it into view.
                            target = dialog.dialog.root.findViewWithTag("import-source-" + dialog.sourceType);
                            if(target == null) {
                                target = list.getChildAt(0);
                            }
                            target.requestFocusFromTouch();
                            final Rect rect = new Rect();
                            target.getDrawingRect(rect);
                            target.requestRectangleOnScreen(rect, false);
                        }
                    }
                    return;
                }
            case 14:
                {
                    final MediaImportDialog dialog = (MediaImportDialog)this.receiver;
                    final int requestId = this.token;
                    final String source = (String)this.argument;
                    final Handler handler = dialog.handler;
                    UploadServer server = null;
                    try {
                        // One event object carrying requestId is shared by both server attempts,
                        // so events from either report the same request.
                        final WallpaperState events = new WallpaperState(requestId, 4, dialog);
                        server = new UploadServer(source, 8765, new AssetStreamSource(dialog, 0), events, 62914560L, AppHelpers.buildCapabilityJson(), true);
                        try {
                            server.start();
                        }
                        catch(IOException e) {
                            // preferred port unavailable: retry on any free port
                            server.stop();
                            server = new UploadServer(source, 0, new AssetStreamSource(dialog, 1), events, 62914560L, AppHelpers.buildCapabilityJson(), true);
                            // If this second start also throws, the outer catch stops this server
                            // and reports the failure.
                            server.start();
                        }
                        final String address = server.getUploadUrl();
                        // QR side in pixels: 240 by default; in wallpaper mode it is the larger of
                        // 240 and 180 scaled by toPixels, so a toPixels result of 270 gives 270
                        // and one of 135 stays at 240.
                        int size = 240;
                        if(dialog.mode.equals("wallpaper")) {
                            size = Math.max(240, dialog.activity.toPixels(180.0F));
                        }
                        // MARGIN 1 keeps a one-module quiet zone. Each matrix cell becomes one
                        // pixel: set cells are opaque black (-16777216 is 0xFF000000) and the rest
                        // opaque white (-1).
                        final BitMatrix matrix = new QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, size, size, Collections.singletonMap(EncodeHintType.MARGIN, 1));
                        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                        final int[] pixels = new int[size * size];
                        for(int y = 0; y < size; y++) {
                            for(int x = 0; x < size; x++) {
                                pixels[y * size + x] = matrix.get(x, y) ? -16777216 : -1;
                            }
                        }
                        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
                        // The running server and its QR bitmap go back together as ThreadTask kind
                        // 7.
                        handler.post(new ThreadTask(dialog, requestId, server, bitmap, 7));
                    }
                    catch(IOException | WriterException e) {
                        // Any IOException or WriterException stops whichever server was built, if
                        // one was, and posts ResultTask kind 0 with the exception.
                        if(server != null) {
                            server.stop();
                        }
                        handler.post(new ResultTask(dialog, requestId, e, 0));
                    }
                    return;
                }
            case 4:
                {
                    final AppsPanel panel = (AppsPanel)this.receiver;
                    final int refreshToken = this.token;
                    final Throwable error = (Exception)this.argument;
                    // A failure is shown only while the panel is attached and this is still the
                    // latest refresh. With apps already listed, the list is kept and an info note
                    // shown; with none, detail is rendered and the error shown, using toString
                    // when the exception has no message.
                    if(panel.attached && refreshToken == panel.loadGeneration) {
                        panel.refreshing = false;
                        panel.loading = false;
                        panel.updateRefreshLabel();
                        if(!panel.allApps.isEmpty()) {
                            panel.showInfo("\u5237\u65b0\u5931\u8d25\uff0c\u5df2\u4fdd\u7559\u73b0\u6709\u5217\u8868");
                            panel.renderDetail();
                        }
                        else {
                            panel.renderDetail();
                            panel.showError((error.getMessage() == null ? error.toString() : error.getMessage()));
                        }
                    }
                    return;
                }
            case 6:
                {
                    final BootSettingsController controller = (BootSettingsController)this.receiver;
                    final BootTarget target = (BootTarget)this.argument;
                    final int choice = this.token;
                    boolean available = true;
                    try {
                        // The first five characters of the key are skipped before parsing. The
                        // target counts as unavailable when parsing yields null, the route
                        // resolves to null against the host, or anything throws, including a key
                        // shorter than five characters.
                        final InputRoute launchTarget = InputRoute.fromJson(target.key.substring(5));
                        if(launchTarget == null || launchTarget.resolve(controller.host) == null) {
                            available = false;
                        }
                    }
                    catch(Exception e) {
                        available = false;
                    }
                    // The result, together with choice and target, goes to the main handler as an
                    // app.ui.TaskRunnable of kind 0.
                    controller.mainHandler.post(new app.ui.TaskRunnable(controller, choice, available, target, 0));
                    return;
                }
            case 7:
                {
                    final ChildQrCard card = (ChildQrCard)this.receiver;
                    final int requestId = this.token;
                    final String content = (String)this.argument;
                    // Encoding is skipped entirely when a newer generation already exists.
                    if(requestId == card.generation) {
                        try {
                            // Width and height 0 make ZXing render the code at its smallest size,
                            // one cell per module plus its default quiet zone; the UTF-8 character
                            // set lets non-ASCII content encode.
                            final BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
                            // each module is drawn as a 4x4 pixel block
                            final int size = matrix.getWidth() * 4;
                            // Example: a 29-cell matrix gives size 116, and pixel (10, 5) reads
                            // cell (2, 1) through integer division by 4.
                            final int[] pixels = new int[size * size];
                            for(int y = 0; y < size; y++) {
                                for(int x = 0; x < size; x++) {
                                    pixels[y * size + x] = matrix.get(x / 4, y / 4) ? -16777216 : -1;
                                }
                            }
                            final Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
                            // The bitmap goes to kind 8 with the same request id. An encoding
                            // failure is posted separately through ActionTask.
                            card.handler.post(new TaskRunnable(card, requestId, bitmap, 8));
                        }
                        catch(WriterException e) {
                            card.handler.post(new ActionTask(requestId, 2, card));
                        }
                    }
                    return;
                }
            case 8:
                {
                    final ChildQrCard card = (ChildQrCard)this.receiver;
                    final int requestId = this.token;
                    final Bitmap bitmap = (Bitmap)this.argument;
                    // The card must still be active and on the same generation; a bitmap that
                    // won't be shown is recycled at once.
                    if(card.active && requestId == card.generation) {
                        card.qrBitmap = bitmap;
                        // After the bitmap is set, filtering is turned off on its drawable so
                        // scaled-up modules keep hard edges instead of blurring.
                        card.qrImage.setImageBitmap(bitmap);
                        ((BitmapDrawable)card.qrImage.getDrawable()).setFilterBitmap(false);
                    }
                    else {
                        bitmap.recycle();
                    }
                    return;
                }
            case 13:
                {
                    final WallpaperState state = (WallpaperState)this.receiver;
                    final int sessionId = this.token;
                    final String message = (String)this.argument;
                    // data is cast to DesktopBackupSheet; the notice applies only while that sheet
                    // can be shown and its session token matches. It switches to the session
                    // screen, shows the message, targets the end-session control for focus and
                    // rebuilds.
                    if(((DesktopBackupSheet)state.data).canShowSheet() && sessionId == ((DesktopBackupSheet)state.data).sessionToken) {
                        final DesktopBackupSheet sheet = (DesktopBackupSheet)state.data;
                        sheet.busy = false;
                        sheet.screenName = "session";
                        sheet.noticeText = message;
                        sheet.focusTag = "backup-end-session";
                        sheet.rebuildSheet();
                    }
                    return;
                }
            case 5:
                {
                    final AppsPanel panel = (AppsPanel)this.receiver;
                    final String packageName = (String)this.argument;
                    final int state = this.token;
                    // Starts null, so a lookup that throws reports unknown; otherwise TRUE when no
                    // entry is found or it isn't installed, and FALSE when it is still installed.
                    Boolean uninstalled = null;
                    try {
                        final AppEntry2 info = panel.takeoverRestorer.findApp(null, packageName);
                        uninstalled = info != null && info.installed ? false : true;
                    }
                    catch(Exception e) {
                        // result stays unknown
                    }
                    // This uses the constructor with argument before token, so case 3 reads the
                    // Boolean as argument and state as token on the UI thread.
                    panel.activity.runOnUiThread(new TaskRunnable(panel, uninstalled, state, 3));
                    return;
                }
            case 12:
                {
                    final DesktopBackupSheet sheet = (DesktopBackupSheet)this.receiver;
                    final Uri uri = (Uri)this.argument;
                    final int requestId = this.token;
                    final Handler handler = sheet.mainHandler;
                    // Same shape as kind 20, for the backup sheet: resolve here, then
                    // FileLoadTask2 on success or FailureNotifier on failure, both tagged with
                    // requestId.
                    try {
                        final FileEntry entry = StorageFiles.resolveFile(sheet.activity, uri);
                        handler.post(new FileLoadTask2(sheet, requestId, entry));
                    }
                    catch(IOException | RuntimeException e) {
                        handler.post(new FailureNotifier(sheet, requestId, 0));
                    }
                    return;
                }
            case 21:
                {
                    final UploadController controller = (UploadController)this.receiver;
                    final String source = (String)this.argument;
                    final int requestId = this.token;
                    final Handler handler = controller.handler;
                    // This server always binds to any free port. The 2097152 value passed here
                    // matches maxBytes in the capability JSON, which also states 512x512.
                    final UploadServer server = new UploadServer(source, 0, new app.ui.TaskRouter(1, controller), new ServerEventTask(requestId, 4, controller), 2097152L, "{\"width\":512,\"height\":512,\"maxBytes\":2097152}", false);
                    try {
                        server.start();
                        // QR side is a quarter of the screen width but never below 384: 1920
                        // pixels wide gives 480, while 1280 gives 320 and so 384.
                        final int size = Math.max(384, controller.activity.getResources().getDisplayMetrics().widthPixels / 4);
                        final BitMatrix matrix = new QRCodeWriter().encode(server.getUploadUrl(), BarcodeFormat.QR_CODE, size, size, Collections.singletonMap(EncodeHintType.MARGIN, 1));
                        final int[] pixels = new int[size * size];
                        for(int y = 0; y < size; y++) {
                            for(int x = 0; x < size; x++) {
                                pixels[y * size + x] = matrix.get(x, y) ? -16777216 : -1;
                            }
                        }
                        final Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
                        handler.post(new ThreadTask(controller, requestId, server, bitmap, 22));
                    }
                    catch(IOException | WriterException e) {
                        // The server is built before the try, so it exists to be stopped on any
                        // start or encode failure before ActionTask kind 6 is posted.
                        server.stop();
                        handler.post(new ActionTask(requestId, 6, controller));
                    }
                    return;
                }
            case 15:
                {
                    final MediaImportDialog dialog = (MediaImportDialog)this.receiver;
                    final FileEntry entry = (FileEntry)this.argument;
                    final int requestId = this.token;
                    // try-with-resources closes the stream after the import returns or throws; a
                    // null stream is turned into an IOException so it takes the same failure path.
                    try(InputStream stream = dialog.activity.getContentResolver().openInputStream(entry.uri)) {
                        if(stream == null) {
                            throw new IOException("\u6587\u4ef6\u65e0\u6cd5\u8bfb\u53d6");
                        }
                        final MediaDraft session = MediaImporter.importStream(dialog.activity, stream, entry.size, entry.name, dialog.mediaType.equals("video"), new TaskState(dialog, requestId, 0), "source=desktop_file");
                        // Success posts an app.ui.TaskRunnable with the imported session; any
                        // IOException or RuntimeException posts ResultTask kind 1 with the
                        // exception. Both carry requestId.
                        dialog.handler.post(new app.ui.TaskRunnable(dialog, false, requestId, session));
                    }
                    catch(IOException | RuntimeException e) {
                        dialog.handler.post(new ResultTask(dialog, requestId, e, 1));
                    }
                    return;
                }
            case 19:
                {
                    final FileToolsController controller = (FileToolsController)this.receiver;
                    final DiagnosticArchive archive = (DiagnosticArchive)this.argument;
                    final int requestId = this.token;
                    // An empty string means the send succeeded.
                    String error = "";
                    try {
                        // An IOException without a message leaves error null rather than empty.
                        controller.connection.receiveFile(archive.id);
                    }
                    catch(IOException e) {
                        error = e.getMessage();
                    }
                    // The outcome goes to the main handler with requestId, error and archive
                    // whether the receive succeeded or not.
                    controller.mainHandler.post(new app.ui.ResultCallback(controller, requestId, error, archive));
                    return;
                }
            default:
                {
                    // Every kind without its own case lands here; the listener gets the index
                    // before the popup is dismissed.
                    final IndexListener listener = (IndexListener)this.receiver;
                    final int index = this.token;
                    final PopupWindow popup = (PopupWindow)this.argument;
                    listener.onSelect(index);
                    popup.dismiss();
                    return;
                }
        }
    }

    /**
     * Same fields as the first constructor, with argument and token swapped; used when the payload
     * comes second, as for the kind 3 job posted from kind 5.
     */
    public TaskRunnable(Object arg1, Object arg2, int arg3, int arg4) {
        this.kind = arg4;
        this.receiver = arg1;
        this.argument = arg2;
        this.token = arg3;
    }
}
