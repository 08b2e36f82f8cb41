/*
 * Pairs an int selector with three untyped slots, so one Runnable class can carry many small
 * steps; run() casts the slots to the types its kind expects and performs that step. Several kinds
 * form pairs. A worker-thread kind does the I/O and then posts a new DispatchTask4 with the
 * follow-up kind (3→4, 8→9/10, 13→14/15, 20→21) to the main thread, which checks again that its
 * owner is still alive before touching views. Other kinds pass results on to helper runnables
 * (TaskDispatcher, TaskRunnable, BitmapApplier, DispatchTask) or apply finished bitmaps, and
 * recycle them when the owner has gone away. The four-argument constructor stores its second
 * argument in object3 and its third in object2, and each case reads them in that order.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.components.ComponentManager;
import app.core.TaskRunnable;
import app.dialog.DispatchTask;
import app.dispatch.SwitchDispatcher;
import app.maintenance.ActionHandler;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeAppActionsActivity;
import home.quiet.tv.HomeToolsActivity;
import home.quiet.tv.RemoteNodeBridge;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// Runs one of several small UI or background steps, selected by kind.
public final class DispatchTask4 implements Runnable {
    /**
     * First slot: the owning page, activity, presenter, dialog or controller for most kinds, but
     * the action name for kind 22, the flag for kind 24 and the QR image view for kinds outside 0
     * to 28.
     */
    public final Object object1;
    /**
     * Third argument of the four-argument constructor; usually the payload for the step, such as a
     * bitmap, error text, loaded list or latch.
     */
    public final Object object2;
    /**
     * Second argument of the four-argument constructor; usually the callback, view or key that the
     * step acts on.
     */
    public final Object object3;
    /**
     * Selects the branch of run(); values 0 to 28 each have a case, and any other value shows a QR
     * code built from the slots.
     */
    public final int kind;

    /**
     * Builds a kind-27 task with its slots in declared order, so the string lands in object2 and
     * the manager in object3, which is the layout kind 27 reads back.
     */
    public DispatchTask4(DiagnosticsController object1, String object2, DesktopBackupManager object3) {
        this.kind = 27;
        this.object1 = object1;
        this.object2 = object2;
        this.object3 = object3;
    }

    @Override
    public final void run() {
        // Every numbered case returns on its own, so the code after this switch runs only for
        // kinds outside 0 to 28.
        switch (this.kind) {
            case 0: {
                FileTransferPage page = (FileTransferPage) this.object1;
                DesktopBackupManager manager = (DesktopBackupManager) this.object3;
                DiagnosticArchive archive = (DiagnosticArchive) this.object2;
                ((FocusAwareDialog) manager.store).dismiss();
                // The manager's dialog is dismissed first, and the archive task is then queued on
                // the page's worker rather than run on this thread.
                page.worker.execute(new TaskDispatcher(page, archive, 27));
                return;
            }
            case 1: {
                FileTransferPage page = (FileTransferPage) this.object1;
                ImageView view = (ImageView) this.object3;
                Bitmap bitmap = (Bitmap) this.object2;
                // Ignores a bitmap that arrives after the page closed or after the view left its
                // window; getWindowToken returns null once the view is detached.
                if (page.closed || view.getWindowToken() == null) return;
                view.setPadding(0, 0, 0, 0);
                view.setImageBitmap(bitmap);
                return;
            }
            case 2: {
                GreetingDialog greetingDialog = (GreetingDialog) this.object1;
                File file = (File) this.object3;
                String error = (String) this.object2;
                // The busy flag is cleared before either branch, so it is reset whether the result
                // is shown or thrown away.
                greetingDialog.busy = false;
                // The result is shown only while dirty is false and the dialog still exists;
                // otherwise the file made by the save is cleaned up below.
                if (!greetingDialog.dirty && greetingDialog.dialog != null) {
                    greetingDialog.dialog.dialog.setCancelable(true);
                    // A non-null error keeps the dialog open, shows the message with a status
                    // icon, refreshes the state and moves focus to the confirm button.
                    if (error != null) {
                        greetingDialog.statusText.setText(error);
                        Toaster.applyStatusIcon(greetingDialog.statusText, 2);
                        greetingDialog.statusText.setVisibility(0);
                        greetingDialog.refreshState();
                        greetingDialog.confirmButton.requestFocusFromTouch();
                        return;
                    }
                    // On success the pending avatar file is cleared before homeTask runs and the
                    // dialog closes, and a localized confirmation toast follows.
                    greetingDialog.avatarFile = null;
                    greetingDialog.homeTask.run();
                    greetingDialog.dialog.dialog.dismiss();
                    AppManagementActivity activity = greetingDialog.activity;
                    String message = greetingDialog.localize("\u95ee\u5019\u8bed\u8bbe\u7f6e\u5df2\u4fdd\u5b58", "Greeting settings saved");
                    Toaster.showSuccess(activity, message);
                    return;
                }
                // Cleanup path: the produced file is deleted unless it is null or its name equals
                // the avatar file the settings currently point to, so the avatar in use is kept.
                if (file == null) return;
                if (file.getName().equals(greetingDialog.settings.getGreetingAvatarFile())) return;
                AvatarStore.deleteQuietly(file);
                return;
            }
            // Worker-side status step. A non-empty problem field is raised as an IOException so it
            // takes the same error path as a failed read. On success the stock command runs with
            // the reported revision.
            case 3: {
                HomeActivity activity = (HomeActivity) this.object1;
                TvClient manager = (TvClient) this.object3;
                QuickControlsPresenter presenter = (QuickControlsPresenter) this.object2;
                WeakReference reference = HomeActivity.activeInstance;
                String string2;
                try {
                    JSONObject jSONObject = manager.readStatus();
                    String problem = jSONObject.optString("problem");
                    if (!problem.isEmpty()) {
                        throw new IOException(problem);
                    }
                    String string3 = jSONObject.optString("revision");
                    manager.runJson("stock", string3, new GuardTask2(activity, presenter, 1), false);
                    // A null message tells kind 4 that the step succeeded.
                    string2 = null;
                } catch (Exception exception) {
                    string2 = TvClient.errorMessage(exception);
                }
                // Always posts kind 4 to the main handler, with the presenter in object3 and the
                // message (null or text) in object2.
                activity.mainHandler.post(new DispatchTask4(activity, presenter, string2, 4));
                return;
            }
            case 4: {
                HomeActivity activity = (HomeActivity) this.object1;
                QuickControlsPresenter presenter = (QuickControlsPresenter) this.object3;
                String error = (String) this.object2;
                // The busy flag is cleared even when the result turns out to be stale.
                activity.quickControlsBusy = false;
                // Drops the result if another presenter has replaced this one or the activity is
                // finishing or destroyed.
                if (activity.inlineControls != presenter || activity.isFinishing() || activity.isDestroyed()) return;
                // Success closes the quick controls; a failure leaves them open and queues the
                // message as a toast.
                if (error == null) {
                    activity.closeQuickControls(false);
                    return;
                }
                Toaster.forActivity(activity).enqueue(error, 2);
                return;
            }
            case 5: {
                HomeActivity activity = (HomeActivity) this.object1;
                DeviceProfile profile = (DeviceProfile) this.object3;
                Context context = (Context) this.object2;
                // Schedules the profile task on the worker queue, with HomeCallbacks bound to this
                // activity to receive the outcome.
                activity.workerQueue.schedule(new ContextTask(profile, context, 1), new HomeCallbacks(activity));
                return;
            }
            case 6: {
                HomeActivity activity = (HomeActivity) this.object1;
                String key = (String) this.object3;
                Integer value = (Integer) this.object2;
                WeakReference reference = HomeActivity.activeInstance;
                // Setting changes are ignored after destruction or while the UI is suspended.
                if (activity.isDestroyed()) return;
                if (activity.uiSuspended) return;
                int setting = -1;
                // Maps the key to an index; an unknown key gives -1 and reaches the default
                // branch, which changes nothing.
                switch (key) {
                    case "dockMagnification":
                        setting = 0;
                        break;
                    case "homeBlur":
                        setting = 1;
                        break;
                    case "dockScale":
                        setting = 2;
                        break;
                    case "brightness":
                        setting = 3;
                        break;
                    default:
                        break;
                }
                switch (setting) {
                    // Magnification and scale leave the switch and reach animateDock(false), while
                    // blur and brightness call updateScrollState and return without animating.
                    case 0: {
                        activity.dockMagnification = value;
                        break;
                    }
                    case 1: {
                        activity.homeBlur = value;
                        activity.updateScrollState();
                        return;
                    }
                    case 2: {
                        activity.dockScale = value;
                        break;
                    }
                    case 3: {
                        activity.brightness = value;
                        activity.updateScrollState();
                        return;
                    }
                    default: {
                        return;
                    }
                }
                activity.animateDock(false);
                return;
            }
            case 7: {
                HomeAppActionsActivity activity = (HomeAppActionsActivity) this.object1;
                AppEntry2 expected = (AppEntry2) this.object3;
                AlphaFadeView button = (AlphaFadeView) this.object2;
                // Reloads the package info instead of trusting expected. The action goes ahead
                // only if the app is still installed, its preinstalled flag still matches, there
                // is no block reason and its child-mode rule is not locked.
                AppEntry2 appInfo = activity.loadAppInfo(activity.packageName);
                if (appInfo != null && appInfo.installed && appInfo.preinstalled == expected.preinstalled && activity.getBlockReason().isEmpty() && !new ChildModeStore(activity, 1).getRuleOrDefault(activity.packageName).locked) {
                    // Preinstalled apps open the management screen with this package preselected,
                    // and this activity finishes; other apps go through the child-mode check
                    // before the prompt.
                    if (expected.preinstalled) {
                        activity.startActivity(new Intent(activity, AppManagementActivity.class).putExtra("selected-package", activity.packageName));
                        activity.finish();
                    } else {
                        DialogRegistry.checkChildModeThenPrompt(activity, activity.packageName, new TaskRouter(2, activity), new ViewAction(button, 3));
                    }
                } else {
                    // Any mismatch shows a notice and takes no action.
                    activity.showNotice("\u5e94\u7528\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4");
                }
                return;
            }
            // Worker-side load of the quick-controls store from the app's files directory. The
            // list goes to kind 9 and an IOException goes to kind 10, both on the UI thread.
            case 8: {
                QuickControlsPresenter presenter = (QuickControlsPresenter) this.object1;
                ResultConsumer onLoaded = (ResultConsumer) this.object3;
                ResultConsumer onError = (ResultConsumer) this.object2;
                HomeActivity homeActivity = presenter.activity;
                try {
                    Object cache = ShortcutStore.cache;
                    ShortcutStore shortcutStore = new ShortcutStore(new File(homeActivity.getFilesDir(), "quick-controls"));
                    TimedList timedList = shortcutStore.reload();
                    homeActivity.runOnUiThread(new DispatchTask4(presenter, onLoaded, timedList, 9));
                } catch (IOException iOException) {
                    homeActivity.runOnUiThread(new DispatchTask4(presenter, onError, iOException, 10));
                }
                return;
            }
            case 9: {
                QuickControlsPresenter presenter = (QuickControlsPresenter) this.object1;
                ResultConsumer consumer = (ResultConsumer) this.object3;
                TimedList timedList = (TimedList) this.object2;
                // Results that arrive after the presenter was dismissed are dropped.
                if (presenter.dismissed) return;
                consumer.accept(timedList);
                return;
            }
            case 10: {
                QuickControlsPresenter presenter = (QuickControlsPresenter) this.object1;
                ResultConsumer consumer = (ResultConsumer) this.object3;
                Throwable error = (IOException) this.object2;
                if (presenter.dismissed) return;
                // The error consumer gets only the exception message, which may be null.
                consumer.accept(error.getMessage());
                return;
            }
            case 11: {
                QuickPanelView panel = (QuickPanelView) this.object1;
                String text = (String) this.object3;
                Runnable next = (Runnable) this.object2;
                // The focus key is set before next runs, so next sees the new key.
                panel.focusKey = text;
                next.run();
                return;
            }
            case 12: {
                QuickPanelView panel = (QuickPanelView) this.object1;
                String text = (String) this.object3;
                Bitmap bitmap = (Bitmap) this.object2;
                // A bitmap for a superseded text, or for a released panel, is recycled instead of
                // kept, so only the bitmap for the latest text is stored.
                if (panel.released || !text.equals(panel.lastQrText)) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    return;
                }
                // qrBitmap is set before the view and null checks, so it holds the result even
                // when there is no view or the bitmap is null.
                panel.qrBitmap = bitmap;
                ImageView qrView = panel.qrView;
                if (qrView == null) return;
                if (bitmap == null) return;
                // setImageBitmap wraps the bitmap in a BitmapDrawable, which makes the cast valid;
                // turning filtering off keeps the QR modules hard-edged when scaled.
                qrView.setImageBitmap(bitmap);
                ((BitmapDrawable) panel.qrView.getDrawable()).setFilterBitmap(false);
                return;
            }
            // Same load as kind 8, but owned by the tools activity and reporting to kinds 14 and
            // 15.
            case 13: {
                HomeToolsActivity activity = (HomeToolsActivity) this.object1;
                ResultConsumer onLoaded = (ResultConsumer) this.object3;
                ResultConsumer onError = (ResultConsumer) this.object2;
                int flags = HomeToolsActivity.flagNone;
                try {
                    Object cache = ShortcutStore.cache;
                    ShortcutStore shortcutStore = new ShortcutStore(new File(activity.getFilesDir(), "quick-controls"));
                    TimedList timedList = shortcutStore.reload();
                    activity.runOnUiThread(new DispatchTask4(activity, onLoaded, timedList, 14));
                    return;
                } catch (IOException iOException) {
                    activity.runOnUiThread(new DispatchTask4(activity, onError, iOException, 15));
                    return;
                }
            }
            case 14: {
                HomeToolsActivity activity = (HomeToolsActivity) this.object1;
                ResultConsumer consumer = (ResultConsumer) this.object3;
                TimedList timedList = (TimedList) this.object2;
                // Results are dropped once the activity's destroyed flag is set.
                if (activity.destroyed) return;
                consumer.accept(timedList);
                return;
            }
            case 15: {
                HomeToolsActivity activity = (HomeToolsActivity) this.object1;
                ResultConsumer consumer = (ResultConsumer) this.object3;
                Throwable error = (IOException) this.object2;
                if (activity.destroyed) return;
                consumer.accept(error.getMessage());
                return;
            }
            // Worker-side batch icon apply. The dialog and text view are passed into
            // applyIconBatch through a QuizSettingsStore holder.
            case 16: {
                BatchIconDialog iconDialog = (BatchIconDialog) this.object1;
                LinkedHashMap selection = (LinkedHashMap) this.object3;
                TextView textView = (TextView) this.object2;
                String string4;
                int n = 0;
                try {
                    QuizSettingsStore progress = new QuizSettingsStore();
                    progress.primary = iconDialog;
                    progress.secondary = textView;
                    n = AppHelpers.applyIconBatch(iconDialog.activity, iconDialog.context, iconDialog.catalog, selection, iconDialog.replaceCustom, progress);
                    // The count stays 0 on failure and the message is null on success; both go to
                    // the main handler as a kind-27 TaskRunnable.
                    string4 = null;
                } catch (IOException exception) {
                    string4 = exception.getMessage();
                } catch (RuntimeException exception) {
                    string4 = exception.getMessage();
                }
                iconDialog.mainHandler.post(new TaskRunnable(iconDialog, string4, n, 27));
                return;
            }
            case 17: {
                BatchIconDialog iconDialog = (BatchIconDialog) this.object1;
                IconSet batchItem = (IconSet) this.object3;
                ImageView imageView = (ImageView) this.object2;
                try {
                    // Renders the item's icon with the catalog's texture ids and form, then passes
                    // the bitmap and the target view to the main handler.
                    Bitmap bitmap = QuietTvUtils.renderIcon(iconDialog.context, batchItem, (String) iconDialog.catalog.textureIds, (String) iconDialog.catalog.form, 128, true, true, iconDialog.taskQueue);
                    iconDialog.mainHandler.post(new BitmapApplier(iconDialog, imageView, bitmap, 1));
                    return;
                } catch (IOException exception) {
                    return;
                }
            }
            case 18: {
                AppActionDialog appActionDialog = (AppActionDialog) this.object1;
                Bitmap bitmap2 = (Bitmap) this.object3;
                Bitmap bitmap3 = (Bitmap) this.object2;
                // If the dialog was dismissed first, both bitmaps are recycled and nothing keeps
                // them.
                if (appActionDialog.dismissed) {
                    bitmap2.recycle();
                    bitmap3.recycle();
                    return;
                }
                // Otherwise the dialog keeps both bitmaps, shows them, hides the title view and
                // enables the second panel.
                appActionDialog.bitmapOne = bitmap2;
                appActionDialog.bitmapTwo = bitmap3;
                appActionDialog.iconViewOne.setImageBitmap(bitmap2);
                appActionDialog.iconViewTwo.setImageBitmap(appActionDialog.bitmapTwo);
                appActionDialog.titleView.setVisibility(8);
                appActionDialog.panelTwo.setEnabled(true);
                return;
            }
            case 19: {
                AvatarUploadSession avatarUploadSession = (AvatarUploadSession) this.object1;
                Bitmap bitmap = (Bitmap) this.object3;
                UploadServer uploadServer = (UploadServer) this.object2;
                // Cancellation is checked under the session's lock, and the preview is recycled if
                // the session was cancelled.
                synchronized (avatarUploadSession) {
                    if (avatarUploadSession.cancelled) {
                        bitmap.recycle();
                        return;
                    }
                }
                avatarUploadSession.preview = bitmap;
                avatarUploadSession.avatarView.setImageBitmap(bitmap);
                // Shows the server origin and connection code, then a waiting message, and
                // schedules the timeout task to run 2000 ms later.
                avatarUploadSession.statusText.setText(uploadServer.getOrigin() + "\n" + avatarUploadSession.pickLocalized("\u8fde\u63a5\u7801  ", "Code  ") + uploadServer.connectionCode);
                avatarUploadSession.detailText.setText(avatarUploadSession.pickLocalized("\u7b49\u5f85\u624b\u673a\u786e\u8ba4\u66ff\u6362", "Waiting for confirmation on your phone"));
                avatarUploadSession.mainHandler.postDelayed(avatarUploadSession.timeoutTask, 2000L);
                return;
            }
            case 20: {
                // Worker-side: runs the I/O task and passes the outcome to kind 21 on the UI
                // thread. The message stays empty on success and becomes the exception message on
                // failure.
                Activity hostActivity = (HostActivity) this.object1;
                IoTask2 ioTask2 = (IoTask2) this.object3;
                TextCallback textCallback = (TextCallback) this.object2;
                String message = "";
                try {
                    ioTask2.execute();
                } catch (IOException iOException) {
                    message = iOException.getMessage();
                }
                hostActivity.runOnUiThread(new DispatchTask4(hostActivity, textCallback, message, 21));
                return;
            }
            case 21: {
                HostActivity hostActivity = (HostActivity) this.object1;
                TextCallback textCallback = (TextCallback) this.object3;
                String message = (String) this.object2;
                // The callback is skipped once the host is destroyed or finishing.
                if (hostActivity.destroyed || hostActivity.isFinishing() || hostActivity.isDestroyed()) return;
                textCallback.accept(message);
                return;
            }
            case 22: {
                String string5 = (String) this.object1;
                AppManagementActivity appManagementActivity = (AppManagementActivity) this.object3;
                SheetDialog sheetDialog = (SheetDialog) this.object2;
                // The weather action opens an uninstall confirmation with focus on Cancel, and
                // Uninstall passes the sheet to TaskRunnable2 kind 3. Every other action takes the
                // remote-access path below.
                if (string5.equals("weather")) {
                    String string4 = appManagementActivity.useChineseText ? "\u5378\u8f7d\u5929\u6c14\u8d44\u6e90\uff1f" : "Uninstall weather resources?";
                    SheetDialog sheetDialog2 = new SheetDialog(appManagementActivity, string4, null);
                    Dialog dialog = sheetDialog2.dialog;
                    String string6 = appManagementActivity.useChineseText ? "\u5173\u95ed" : "Close";
                    sheetDialog2.addCloseButton(string6, new DialogDismissTask2(dialog, 0));
                    sheetDialog2.setActionsVisible(true);
                    ViewGroup viewGroup = sheetDialog2.contentLayout;
                    TextView textView = appManagementActivity.createTextView(appManagementActivity.useChineseText ? "\u79fb\u9664\u5df2\u4e0b\u8f7d\u7684\u52a8\u6001\u5929\u6c14\u8d44\u6e90\u3002\u6b63\u5728\u4f7f\u7528\u65f6\u5c06\u5207\u56de\u9759\u6001\u58c1\u7eb8\uff0c\u5929\u6c14\u8bbe\u7f6e\u4fdd\u7559\u3002" : "Remove downloaded weather resources. An active weather wallpaper switches to a static background. Weather settings are retained.", 16);
                    viewGroup.addView(textView);
                    String cancelText = appManagementActivity.useChineseText ? "\u53d6\u6d88" : "Cancel";
                    AlphaFadeView actionButton = sheetDialog2.addButtonToBar(cancelText, new DialogDismissTask2(dialog, 0));
                    sheetDialog2.addButtonToBar(appManagementActivity.useChineseText ? "\u5378\u8f7d" : "Uninstall", new TaskRunnable2(appManagementActivity, sheetDialog2, 3));
                    sheetDialog2.show(actionButton);
                    return;
                }
                // The given sheet is dismissed first. Below API 26 nothing opens in its place.
                sheetDialog.dialog.dismiss();
                if (Build.VERSION.SDK_INT < 26) return;
                ScheduledExecutorService executor = RemoteNodeBridge.executor;
                SheetDialog dialog = new SheetDialog(appManagementActivity, "Tailscale \u7ec4\u7f51", null);
                Dialog dialog2 = dialog.dialog;
                dialog.addCloseButton("\u5173\u95ed", new DialogDismissTask2(dialog2, 0));
                dialog.setActionsVisible(false);
                TextView textView = appManagementActivity.createTextView("", 14);
                ViewGroup contentLayout = dialog.contentLayout;
                contentLayout.addView(textView);
                float uiScale = appManagementActivity.uiScale;
                // The QR image view is 210 by 210 after toPixels conversion and stays hidden until
                // a code is shown.
                RoundedImageView roundedImageView = new RoundedImageView(appManagementActivity, uiScale);
                int n = appManagementActivity.toPixels(210.0f);
                int n2 = appManagementActivity.toPixels(210.0f);
                contentLayout.addView(roundedImageView, new LinearLayout.LayoutParams(n, n2));
                roundedImageView.setVisibility(8);
                TextView textView2 = appManagementActivity.createDimmedText("\u9996\u6b21\u8bbe\u7f6e\u8bf7\u5728\u7535\u89c6\u65c1\u5b8c\u6210\uff0c\u624b\u673a\u4ecd\u9700\u72ec\u7acbADB\u6388\u6743\u3002", 12);
                contentLayout.addView(textView2);
                AlphaFadeView dialog3 = appManagementActivity.createButton("\u5f00\u542f\u8fdc\u7a0b\u8bbf\u95ee", new FocusTask2(appManagementActivity, 9));
                contentLayout.addView(dialog3);
                AlphaFadeView actionButton = appManagementActivity.createButton("\u663e\u793a\u767b\u5f55\u4e8c\u7ef4\u7801", new TaskRunnable3(12));
                contentLayout.addView(actionButton);
                AlphaFadeView actionButton2 = appManagementActivity.createButton("\u663e\u793a\u7ed1\u5b9a\u4e8c\u7ef4\u7801", new OfferLoadTask(appManagementActivity, roundedImageView, textView2, 1));
                contentLayout.addView(actionButton2);
                // One-element arrays act as mutable holders shared by the refresher and the
                // dismiss handler, so values can change after both are built.
                String[] lastStatus = {""};
                String[] lastCode = {""};
                Dialog[] dialogArray = {null};
                StatusRefresher statusRefresher = new StatusRefresher(textView, dialog3, actionButton, actionButton2, lastCode, roundedImageView, textView2, lastStatus, appManagementActivity, dialogArray);
                // The refresher joins the bridge's listener list and runs once now, so the sheet
                // opens with current status. The dismiss listener gets the same refresher and
                // dialog holder.
                RemoteNodeBridge.listeners.add(statusRefresher);
                dialog2.setOnDismissListener(new DismissHandler(statusRefresher, dialogArray, 15));
                statusRefresher.run();
                // Initial focus goes to the first button.
                dialog.show(dialog3);
                return;
            }
            case 23: {
                // Toggles a component download: a state of checking, downloading or verifying
                // cancels it, and any other state starts it.
                ComponentManager componentManager = (ComponentManager) this.object1;
                String componentId = (String) this.object3;
                AppManagementActivity appManagementActivity = (AppManagementActivity) this.object2;
                try {
                    JSONObject jSONObject = componentManager.describeComponent(componentId);
                    String state = jSONObject.optString("state");
                    if (Arrays.asList("checking", "downloading", "verifying").contains(state)) {
                        componentManager.cancelDownload(componentId);
                        return;
                    }
                    componentManager.startDownload(componentId);
                    return;
                } catch (IOException exception) {
                    String message = exception.getMessage();
                    Toaster.showWarning(appManagementActivity, message);
                    return;
                }
            }
            case 24: {
                // Posts the work to the UI thread. If posting throws a RuntimeException or an
                // OutOfMemoryError, the latch is counted down here so a thread waiting on it is
                // released.
                AtomicBoolean flag = (AtomicBoolean) this.object1;
                AtomicReference result = (AtomicReference) this.object3;
                CountDownLatch latch = (CountDownLatch) this.object2;
                try {
                    HomeActivity.postToUi(new ActionHandler(flag, result, latch, 9));
                } catch (RuntimeException | OutOfMemoryError error) {
                    latch.countDown();
                }
                return;
            }
            case 25: {
                QuickControlsPage quickControlsPage = (QuickControlsPage) this.object1;
                String key = (String) this.object3;
                String command = (String) this.object2;
                ArrayList order = quickControlsPage.order;
                // Commands are ignored while the page is busy.
                if (quickControlsPage.isBusy()) return;
                // The desktopSettings entry cannot be removed or replaced, but other commands
                // still apply to it.
                if ("desktopSettings".equals(key)) {
                    if (command.equals("remove") || command.equals("replace")) {
                        return;
                    }
                }
                // The scroll tracker is hidden for every command that passes the guards above,
                // known or not.
                quickControlsPage.scrollTracker.hide();
                int action;
                switch (command) {
                    case "cancel":
                        action = 0;
                        break;
                    case "commit":
                        action = 1;
                        break;
                    case "remove":
                        action = 2;
                        break;
                    case "up":
                        action = 3;
                        break;
                    case "add":
                        action = 4;
                        break;
                    case "down":
                        action = 5;
                        break;
                    case "sort":
                        action = 6;
                        break;
                    case "replace":
                        action = 7;
                        break;
                    default:
                        action = -1;
                        break;
                }
                switch (action) {
                    case 0: {
                        quickControlsPage.cancelMove();
                        return;
                    }
                    case 1: {
                        // Commit saves the current order with a confirmation message and targets
                        // this key's managed entry for focus.
                        quickControlsPage.saveList("managed-" + key, "\u987a\u5e8f\u5df2\u4fdd\u5b58", order);
                        return;
                    }
                    case 2: {
                        // Removal focuses the item that moves into the same index, or the new last
                        // item. For [a, b, c], removing b gives [a, c] with focus c, and removing
                        // c gives [a, b] with focus b. Removing the only item leaves focus empty
                        // and targets the empty-add entry.
                        int n3 = order.indexOf(key);
                        ArrayList list2 = new ArrayList<>(order);
                        list2.remove(key);
                        quickControlsPage.focusKey = list2.isEmpty() ? "" : (String) list2.get(Math.min(n3, list2.size() - 1));
                        quickControlsPage.saveList(list2.isEmpty() ? "quick-empty-add" : "managed-" + quickControlsPage.focusKey, "\u5df2\u79fb\u9664\u5feb\u6377\u5165\u53e3\uff0c\u5185\u5bb9\u4fdd\u7559", list2);
                        return;
                    }
                    case 3: {
                        // Up moves the selection by -1 and down by +1, both through moveSelected.
                        quickControlsPage.moveSelected(-1);
                        return;
                    }
                    case 4: {
                        // Add and replace both open the library editor: add passes the key as the
                        // second argument, replace as the first.
                        quickControlsPage.startLibraryEdit(null, key, null);
                        return;
                    }
                    case 5: {
                        quickControlsPage.moveSelected(1);
                        return;
                    }
                    case 6: {
                        // Sort enters move mode for this key, rebuilds the views and focuses the
                        // key's managed entry.
                        quickControlsPage.movingKey = key;
                        quickControlsPage.rebuildViews();
                        quickControlsPage.requestFocus("managed-" + key, false);
                        return;
                    }
                    case 7: {
                        quickControlsPage.startLibraryEdit(key, null, null);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 26: {
                // Worker-side check: the candidate is looked up again by session id, and its scope
                // and the current pairing fingerprint must match the request before the source is
                // opened. Any mismatch or failure is logged and leaves deviceProfile null.
                InputPairingManager inputPairingManager = (InputPairingManager) this.object1;
                PairingRequest verificationTest = (PairingRequest) this.object3;
                SwitchDispatcher switchDispatcher = (SwitchDispatcher) this.object2;
                DeviceProfile deviceProfile = null;
                try {
                    SourceEntry sourceEntry = inputPairingManager.validateCandidate(verificationTest.sessionId);
                    if (sourceEntry == null || !sourceEntry.scope.equals(verificationTest.entryId) || !inputPairingManager.settings.sourcePairingFingerprint().equals(verificationTest.configKey)) {
                        throw new IllegalStateException("\u5165\u53e3\u5df2\u53d8\u5316");
                    }
                    deviceProfile = sourceEntry.openSource(inputPairingManager.context, verificationTest);
                } catch (Exception exception) {
                    DiagnosticLog2.logFailure("input.pairing.prepare_failed", exception);
                }
                // The outcome is always posted as DispatchTask kind 17; on failure the profile is
                // null.
                inputPairingManager.handler.post(new DispatchTask(inputPairingManager, verificationTest, deviceProfile, switchDispatcher, 17));
                return;
            }
            case 27: {
                DiagnosticsController signalSourcePairing = (DiagnosticsController) this.object1;
                String string7 = (String) this.object2;
                DesktopBackupManager desktopBackupManager = (DesktopBackupManager) this.object3;
                try {
                    // The report is confirmed in the store before the dialog closes, so if confirm
                    // throws, the dialog stays open and the error is shown.
                    signalSourcePairing.store.confirm("tv", string7, false, false, "user", "\u7528\u6237\u62a5\u544a\u5165\u53e3\u6216\u753b\u9762\u58f0\u97f3\u5f02\u5e38");
                    ((FocusAwareDialog) desktopBackupManager.store).dismiss();
                    // The summary is cleared and pending is set before refreshStatus runs, so the
                    // refresh starts from an empty summary.
                    signalSourcePairing.lastSummary = "";
                    signalSourcePairing.pending = true;
                    signalSourcePairing.refreshStatus();
                    return;
                } catch (Exception exception) {
                    signalSourcePairing.host.showError(exception.getMessage());
                    return;
                }
            }
            case 28: {
                DiagnosticsController signalSourcePairing = (DiagnosticsController) this.object1;
                EditText input = (EditText) this.object3;
                SourceEntry sourceEntry = (SourceEntry) this.object2;
                try {
                    // Accepts ports 1 to 32 after trimming: " 3 " gives "HDMI 3", while "0", "33"
                    // or non-digits lead to the error message. An out-of-range value throws
                    // NumberFormatException to share that path.
                    int n = Integer.parseInt(input.getText().toString().trim());
                    if (n < 1 || n > 32) throw new NumberFormatException();
                    // The flag is set in the store before the test dialog opens.
                    signalSourcePairing.store.setFlag("tv", true);
                    signalSourcePairing.showTestDialog(sourceEntry, "HDMI " + n);
                    return;
                } catch (NumberFormatException numberFormatException) {
                    signalSourcePairing.host.showError("\u8bf7\u8f93\u5165\u7535\u89c6\u63d2\u53e3\u4e0a\u7684 HDMI \u7f16\u53f7");
                    return;
                }
            }
        }
        // Reached only for kinds outside 0 to 28: shows the JSON payload as a QR code in the image
        // view, with an instruction in the text view.
        RoundedImageView roundedImageView = (RoundedImageView) this.object1;
        JSONObject jSONObject = (JSONObject) this.object3;
        TextView textView = (TextView) this.object2;
        RemoteNodeBridge.showQrCode(roundedImageView, jSONObject.toString(), textView, "\u8bf7\u4f7f\u7528\u624b\u673a\u52a9\u624b\u626b\u7801\u7ed1\u5b9a\uff0c\u5e76\u5728\u7535\u89c6\u4e0a\u6279\u51c6\u8bf7\u6c42\u3002");
    }

    /**
     * Puts second into object3 and third into object2, so callers must order their arguments the
     * way the target kind's case reads them.
     */
    public DispatchTask4(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.object1 = first;
        this.object3 = second;
        this.object2 = third;
    }
}
