/*
 * Runs one deferred action chosen by kind, reading its arguments from four untyped slots that each
 * branch casts to the types it expects, so a caller must pair each kind with matching argument
 * types. Kinds 0 to 19 have their own branches, and any other value takes the wallpaper-service
 * branch. The branches release audio tracks, apply prompts and draft edits, deliver backup,
 * remote-request and update results, load thumbnails, and launch apps. Kinds 17 and 12 form a
 * two-step input-pairing flow in which 17 checks the request and queues a kind-12 task.
 */
package app.dialog;

import app.action.AnswerRecord;
import app.audio.AudioEventListener;
import app.dispatch.SwitchDispatcher;
import app.io.AnswerSet;
import app.maintenance.ActionHandler;
import app.util.KeyCodeNames;
import app.util.ListenerTask;

import app.ui.AdbLink;
import app.ui.ActionRunnable3;
import app.ui.AlphaFadeView;
import app.ui.AppHelpers;
import app.ui.AppEntry2;
import app.ui.AppManagementPanel;
import app.ui.AppsPanel;
import app.ui.BatchIconDialog;
import app.ui.BodyWriter;
import app.ui.ChoiceItem;
import app.ui.ClearFieldTask;
import app.ui.Condition2;
import app.ui.ConflictException;
import app.ui.DeviceLookupTask;
import app.ui.DeviceProfile;
import app.ui.DeviceRules;
import app.ui.DesktopBackupManager;
import app.ui.BackupExecutor;
import app.ui.DesktopGuard;
import app.ui.TvClient;
import app.ui.DiagnosticArchive;
import app.ui.DiagnosticLog2;
import app.ui.Formats;
import app.ui.SheetDialog;
import app.ui.DispatchRunnable;
import app.ui.DispatchTask3;
import app.ui.DispatchTask4;
import app.ui.Easings;
import app.ui.ViewBundle;
import app.ui.TaskRouter;
import app.ui.FileEntry;
import app.ui.FileTransferPage;
import app.ui.HomeGuardController;
import app.ui.InputPairingManager;
import app.ui.IntegrityException;
import app.ui.ListLoader;
import app.ui.MediaImportDialog;
import app.ui.NoteController;
import app.ui.NegatedFlagCallable;
import app.ui.OptionSelector;
import app.ui.Toaster;
import app.ui.PairingRequest;
import app.ui.DialogRegistry;
import app.ui.PhoneTask;
import app.ui.PromptDialog;
import app.ui.QuietTvUtils;
import app.ui.ResultListener;
import app.ui.ResultRunnable;
import app.ui.SheetDialog;
import app.ui.CatalogStore;
import app.ui.TaggedRef;
import app.ui.ThemeInfo;
import app.ui.UiUpdateTask;
import app.ui.UpdateManager;
import app.ui.UpdatePreparationException;
import app.ui.ViewAction;
import app.ui.ViewAnimations;
import app.ui.WallpaperEventReporter;
import app.ui.WallpaperStore;
import app.ui.ChildModeStore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.ChildBlockActivity;
import home.quiet.tv.FileTransferPreviewActivity;
import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeGuardService;
import home.quiet.tv.WallpaperService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class DispatchTask implements Runnable {
  /**
   * Selects the branch in run; any value outside 0 to 19 falls to the default branch.
   */
  public final int kind;
  /**
   * The four slots hold branch-specific arguments; nothing checks their types until run casts
   * them.
   */
  public final Object primary;
  public final Object secondary;
  public final Object tertiary;
  public final Object quaternary;

  public DispatchTask(Object primary, Object secondary, Object tertiary,
                      Object quaternary, int kind) {
    this.kind = kind;
    this.primary = primary;
    this.secondary = secondary;
    this.tertiary = tertiary;
    this.quaternary = quaternary;
  }

  /**
   * Runs the selected branch on the calling thread; several branches then post follow-up work to a
   * handler or the UI thread.
   */
  @Override public final void run() {
    switch (kind) {
      case 0: {
        final AudioTrack track = (AudioTrack) primary;
        final AudioEventListener listener = (AudioEventListener) secondary;
        final Handler handler = (Handler) tertiary;
        final TrackConfig config = (TrackConfig) quaternary;
        // The try block means the listener notice and the executor count update below still happen
        // if flush or release throws.
        try {
          track.flush();
          track.release();
        } finally {
          // The listener is posted only while the handler's looper thread is alive, and a null
          // listener skips the notice.
          if (listener != null && handler.getLooper().getThread().isAlive()) {
            handler.post(new ListenerTask(listener, config, 10));
          }
          // The lock guards the shared user count. The caller that brings it to zero shuts the
          // executor down and clears the shared reference. For example, with two users, the first
          // release leaves one and the executor keeps running.
          synchronized (ExecutorPool.lock) {
            if (--ExecutorPool.users == 0) {
              ExecutorPool.executor.shutdown();
              ExecutorPool.executor = null;
            }
          }
        }
        break;
      }
      case 1: {
        final AppManagementPanel page = (AppsPanel) primary;
        final AppEntry2 app = (AppEntry2) secondary;
        final DesktopBackupManager backup = (DesktopBackupManager) tertiary;
        final AlphaFadeView button = (AlphaFadeView) quaternary;
        // Passes the page's activity, the app's package name and two kind-1 actions, and
        // DialogRegistry decides how to run them after its child-mode check.
        DialogRegistry.checkChildModeThenPrompt(
            page.activity,
            app.packageName,
            new ActionHandler(page, app, backup, 1),
            new ViewAction(button, 1));
        break;
      }
      case 2: {
        final ChildBlockActivity owner = (ChildBlockActivity) primary;
        final EditText field = (EditText) secondary;
        final PromptDialog dialog = (PromptDialog) tertiary;
        final TextView status = (TextView) quaternary;
        final int max = ChildBlockActivity.MAX_MINUTES;
        // Empty or non-numeric text makes parseInt throw; the status line then asks for a value
        // from 1 to 1440 minutes and nothing is applied.
        try {
          owner.applyMinutes(
              Integer.parseInt(field.getText().toString()), dialog, status);
        } catch (NumberFormatException ignored) {
          status.setText("请输入 1–1440 分钟");
        }
        break;
      }
      case 3: {
        AnswerRecord target = (AnswerRecord) primary;
        String value = (String) secondary;
        TaggedRef request = (TaggedRef) tertiary;
        String choice = (String) quaternary;
        // The raw value is stored on the target before the slot decides which field of the
        // request's record changes.
        target.lastValue = value;
        switch (request.slot) {
          // Slot 0 sets the interval from the first space-separated token of choice (a choice of
          // 30 min gives 30) and keeps grade and subjects.
          case 0: {
            AnswerRecord record = request.target;
            int timestamp = Integer.parseInt(choice.split(" ")[0]);
            AnswerSet answer = record.draft;
            record.update(
                timestamp, answer.grade, answer.subjects);
            return;
          }
          case 1: {
            AnswerRecord record = request.target;
            // Subjects are copied into a mutable list so the choice can be toggled without
            // altering the draft's array.
            List<String> selected = new ArrayList<>(
                Arrays.asList((String[]) (record.draft).subjects));
            if (selected.contains(choice)) {
              // Removing the only remaining subject is ignored, so this toggle never leaves the
              // selection empty.
              if (selected.size() == 1) {
                return;
              }
              selected.remove(choice);
            } else {
              selected.add(choice);
            }
            AnswerSet answer = record.draft;
            record.update(
                answer.intervalMinutes,
                answer.grade,
                selected.toArray(new String[0]));
            return;
          }
          // Any other slot treats choice as the new grade.
          default: {
            AnswerRecord record = request.target;
            AnswerSet answer = record.draft;
            record.update(answer.intervalMinutes, choice, answer.subjects);
            return;
          }
        }
      }
      case 4: {
        BackupExecutor owner = (BackupExecutor) primary;
        ResultListener callback = (ResultListener) secondary;
        Object source = tertiary;
        String latest = (String) quaternary;
        Activity activity = (Activity) owner.activityRef.get();
        // A non-empty restore error sends the activity to recovery; if the reference yields null,
        // the redirect is skipped but the listeners and callback still run.
        if (activity != null && !owner.restoreError.isEmpty()) {
          BackupExecutor.redirectToRecovery(activity);
        }
        // Listeners run in list order on this thread, then the callback receives the source and
        // the latest value.
        for (Runnable listener : (CopyOnWriteArrayList<Runnable>) owner.listeners) {
          listener.run();
        }
        callback.onResult(source, latest);
        break;
      }
      case 5: {
        DesktopGuard owner = (DesktopGuard) primary;
        String endpoint = (String) secondary;
        String method = (String) tertiary;
        String body = (String) quaternary;
        JSONObject payload = null;
        String issue = "";
        // Any exception from the request becomes a message and leaves payload null; both outcomes
        // reach the UI thread through the same kind-1 runnable.
        try {
          payload = owner.services.runMatch(
              endpoint,
              method,
              body,
              new NegatedFlagCallable(owner, 1));
        } catch (Exception ex) {
          issue = TvClient.errorMessage(ex);
        }
        final JSONObject result = payload;
        final String message = issue;
        owner.activity.runOnUiThread(
            new ResultRunnable(owner, result, message, 1));
        break;
      }
      case 6: {
        MediaImportDialog owner = (MediaImportDialog) primary;
        SheetDialog dialog = (SheetDialog) secondary;
        String tab = (String) tertiary;
        String target = (String) quaternary;
        // The focus request is dropped when the owner's dialog is no longer this one or its source
        // type differs from tab.
        if (owner.dialog != dialog
            || !owner.sourceType.equals(tab)) {
          break;
        }
        View view = owner.dialog.root.findViewWithTag(target);
        // Focus goes only to a tagged view that is shown and enabled, so a missing, hidden or
        // disabled target is skipped silently.
        if (view != null && view.isShown() && view.isEnabled()) {
          view.requestFocusFromTouch();
        }
        break;
      }
      case 7: {
        FileTransferPage owner = (FileTransferPage) primary;
        Object source = secondary;
        String key = (String) tertiary;
        ImageView target = (ImageView) quaternary;
        AppManagementActivity activity = owner.activity;
        File file = null;
        Uri uri = null;
        try {
          // A DiagnosticArchive resolves to the server's data file by id. Any other source must be
          // a FileEntry, whose URI is used when its file is null.
          file = source instanceof DiagnosticArchive
              ? owner.server.dataFile(
                  ((DiagnosticArchive) source).id)
              : ((FileEntry) source).file;
          uri = source instanceof FileEntry
              ? ((FileEntry) source).uri
              : null;
          // The first pass decodes only the header, which gives the size without allocating
          // pixels. The stream is then reopened because the first pass consumed it.
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          try (InputStream input = file != null
              ? new FileInputStream(file)
              : activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
          }
          BitmapFactory.Options options =
              new BitmapFactory.Options();
          options.inSampleSize = 1;
          int maxWidth = activity.toPixels(248.0F);
          int maxHeight = activity.toPixels(152.0F);
          // inSampleSize doubles until both scaled sides fit. For example, a 2000×1200 image
          // against limits of 496×304 goes 1, 2, 4, 8 and stops at 8, giving 250×150.
          while (bounds.outWidth / options.inSampleSize
              > maxWidth
              || bounds.outHeight / options.inSampleSize
              > maxHeight) {
            options.inSampleSize *= 2;
          }
          Bitmap thumb;
          try (InputStream input = file != null
              ? new FileInputStream(file)
              : activity.getContentResolver().openInputStream(uri)) {
            thumb = BitmapFactory.decodeStream(input, null, options);
          }
          // A null decode skips caching and display; a good thumbnail is cached under key before
          // the UI update is posted.
          if (thumb != null) {
            owner.thumbnailCache.put(key, thumb);
            owner.mainHandler.post(
                new DispatchTask4(
                    owner, target, thumb,
                    1));
          }
        } catch (IOException | RuntimeException
            | OutOfMemoryError ignored) {
          // On failure the image view is left unchanged.
        }
        break;
      }
      case 8: {
        FileTransferPreviewActivity owner = (FileTransferPreviewActivity) primary;
        Bitmap first = (Bitmap) secondary;
        ThemeInfo info = (ThemeInfo) tertiary;
        WallpaperStore source = (WallpaperStore) quaternary;
        // A preview that arrives after the activity is destroyed is recycled at once instead of
        // shown, freeing its memory.
        if (owner.destroyed) {
          if (first != null) {
            first.recycle();
          }
          break;
        }
        owner.wallpaper = info;
        owner.statusText.setText("确认预览后设为壁纸");
        if (first != null) {
          owner.previewBitmap = first;
          owner.previewImage.setImageBitmap(first);
        }
        // Still images enable the apply button directly; videos instead start the preview
        // controller, with sound taken from a copy of the catalog.
        if (!info.isVideo()) {
          owner.applyButton.setEnabled(true);
        } else {
          owner.previewController.setSoundEnabled(source.copyCatalog().sound);
          owner.previewController.start(info, null, new DeviceRules(5, owner));
        }
        break;
      }
      case 9: {
        HomeActivity owner = (HomeActivity) primary;
        ChildModeStore store = (ChildModeStore) secondary;
        String target = (String) tertiary;
        String source = (String) quaternary;
        try {
          Intent intent = store.launchIntentFor(target);
          // A null intent means the target can't be opened, so the launcher resets and a toast in
          // the UI language reports it.
          if (intent == null) {
            Log.i("QuietTVBootApp", "target unavailable");
            owner.launcherView.resetState();
            Toaster.forActivity(owner).enqueue(
                !owner.chineseUi
                    ? "Startup app unavailable"
                    : "自启应用不可用，请在应用管理中重新设置",
                2);
            break;
          }
          // A child-mode block stops the launch with only a log line and no toast.
          if (ChildBlockActivity.isBlocked(owner, target)) {
            Log.i("QuietTVBootApp", "blocked by child mode");
            break;
          }
          HomeGuardController guard =
              new HomeGuardController(owner, true, 1);
          String action = "attempt=" + source + " source=boot_app target=" + target;
          // The home guard is armed only when the loaded rules say the target package must stay
          // enabled.
          if (guard.shouldKeepPackageEnabled(
              target, DeviceRules.loadDeviceRules(guard.appContext))) {
            HomeGuardService.armGuard();
          }
          String launch = action + " " + DiagnosticLog2.describeIntent(intent);
          DiagnosticLog2.logInfo("app.autostart.request", launch);
          // Both log entries share the attempt text; the second records only that the launch was
          // dispatched, not that the app opened.
          owner.startActivity(intent);
          // The cover is recorded after startActivity returns, so a launch that throws never
          // records it.
          store.recordCoverForeground(target, target.concat("/"));
          Log.i("QuietTVBootApp", "launch requested");
          DiagnosticLog2.logInfo("app.autostart.dispatched", launch + " result=dispatched_unverified");
        } catch (RuntimeException failure) {
          Log.w("QuietTVBootApp", "launch rejected");
          DiagnosticLog2.logError("app.autostart.failed", "attempt=" + source
                  + " source=boot_app target=" + target, failure);
          owner.launcherView.resetState();
          Toaster.forActivity(owner).enqueue(
              !owner.chineseUi
                  ? "Unable to open startup app"
                  : "自启应用暂时无法打开",
              2);
        }
        break;
      }
      case 10: {
        HomeActivity owner = (HomeActivity) primary;
        Condition2 condition = (Condition2) secondary;
        String target = (String) tertiary;
        Intent launch = (Intent) quaternary;
        // Launch needs a non-null, available condition and a target not blocked by child mode;
        // otherwise the task does nothing.
        if (condition != null
            && condition.isAvailable()
            && !ChildBlockActivity.isBlocked(owner, target)) {
          HomeGuardController guard = new HomeGuardController(owner, true, 1);
          if (guard.shouldKeepPackageEnabled(target, DeviceRules.loadDeviceRules(guard.appContext))) {
            HomeGuardService.armGuard();
          }
          QuietTvUtils.launchExternal(owner, "phone.app.open", launch);
        }
        break;
      }
      case 11: {
        HomeActivity owner = (HomeActivity) primary;
        Context context = (Context) secondary;
        JSONObject request = (JSONObject) tertiary;
        String mode = (String) quaternary;
        // The device lookup is scheduled on the worker queue, paired with a kind-15
        // SwitchDispatcher that carries the mode.
        owner.workerQueue.schedule(
            new DeviceLookupTask(context, request, 1),
            new SwitchDispatcher(owner, mode, 15));
        break;
      }
      case 12: {
        pairInput();
        break;
      }
      case 13: {
        BatchIconDialog dialog = (BatchIconDialog) primary;
        ChoiceItem item = (ChoiceItem) secondary;
        String key = (String) tertiary;
        SheetDialog sheet = (SheetDialog) quaternary;
        // The manual pick is stored before the sheet closes, and the list is rebuilt with a tag
        // naming the item's package.
        dialog.manualPicks.put(item.packageName, key);
        sheet.dialog.dismiss();
        dialog.populate("batch-choice-" + item.packageName);
        break;
      }
      case 14: {
        NoteController owner = (NoteController) primary;
        ListLoader task = (ListLoader) secondary;
        Runnable callback = (Runnable) tertiary;
        String token = (String) quaternary;
        Object response = null;
        String problem = "";
        // Only a ConflictException keeps its message; other IO failures leave response null and
        // problem empty, and the result is posted in either case.
        try {
          response = task.run();
        } catch (IOException ex) {
          if (ex instanceof ConflictException) {
            problem = ex.getMessage();
          }
        }
        owner.handler.post(
            new ActionRunnable3(
                owner, response, problem, callback,
                token, 4));
        break;
      }
      case 15: {
        Toaster owner = (Toaster) primary;
        LinearLayout content = (LinearLayout) secondary;
        TextView message = (TextView) tertiary;
        String accessible = (String) quaternary;
        // A task whose container has since been replaced does nothing.
        if (owner.container != content) {
          break;
        }
        ViewBundle anchor = owner.anchor;
        if (anchor != null) {
          TaskRouter holder = anchor.renderer;
          // The sheet's density field receives the content height over the owner's density plus
          // 16, and its root is laid out again; for example, 96 px at density 2 gives 64.
          float top = content.getHeight() / owner.density + 16.0F;
          SheetDialog sheet = (SheetDialog) holder.target;
          sheet.density = top;
          sheet.root.requestLayout();
        }
        // The content is hidden while the background refreshes and shown again before the
        // accessible text is announced.
        content.setVisibility(View.INVISIBLE);
        owner.background.refresh(null, false);
        content.setVisibility(View.VISIBLE);
        message.announceForAccessibility(accessible);
        break;
      }
      case 16: {
        AdbLink owner = (AdbLink) primary;
        PhoneTask request = (PhoneTask) secondary;
        String endpoint = (String) tertiary;
        BackupExecutor callback = (BackupExecutor) quaternary;
        CatalogStore transport =
            (CatalogStore) owner.storage;
        // The job runs on the owner's storage, and its completion goes to a kind-6 ActionHandler
        // holding the endpoint and callback.
        transport.runJob(
            request,
            new ActionHandler(
                owner, endpoint, callback, 6));
        break;
      }
      case 17: {
        finishPairing();
        break;
      }
      case 18: {
        ClearFieldTask change = (ClearFieldTask) primary;
        OptionSelector menu = (OptionSelector) secondary;
        ArrayList<View> views = (ArrayList<View>) tertiary;
        // before holds each view's earlier top, index-aligned with views, so both lists must match
        // in size and order.
        ArrayList<Float> before = (ArrayList<Float>) quaternary;
        change.run();
        if (!ViewAnimations.isAnimatable(menu)) {
          break;
        }
        for (int i = 0; i < views.size(); i++) {
          View child = views.get(i);
          // Detached or hidden views are skipped.
          if (child.getParent() == null
              || !child.isShown()) {
            continue;
          }
          // offset is the old top minus the new top. For example, 300 to 240 gives 60, so the view
          // starts 60 px lower and slides to 0 over 180 ms; moves under half a pixel are skipped.
          float offset = before.get(i) - child.getTop();
          if (Math.abs(offset) < 0.5f) {
            continue;
          }
          // Cancelling first stops any running slide before the new starting offset is set.
          child.animate().cancel();
          child.setTranslationY(offset);
          child.animate()
              .translationY(0f)
              .setDuration(180L)
              .setInterpolator(Easings.STANDARD_EASING)
              .start();
        }
        break;
      }
      case 19: {
        UpdateManager owner = (UpdateManager) primary;
        Exception cause = (Exception) secondary;
        String stageName = (String) tertiary;
        File prepared = (File) quaternary;
        // The installing flag clears on both success and failure.
        owner.installing = false;
        if (cause != null) {
          // A failure in the verify stage also drops the ready flag and the stored hash, so a
          // later install can't reuse them.
          if ("verify".equals(stageName)) {
            owner.readyToInstall = false;
            owner.prefs.edit().remove("readyHash").apply();
          }
          // The log detail uses the exception's own description when it has one; otherwise
          // integrity errors read reason=invalid and all others reason=io_failed.
          String stack =
              "route=legacy_file stage=" + stageName + " "
                  + (cause instanceof UpdatePreparationException
                      ? ((UpdatePreparationException) cause).describe()
                      : "reason="
                          + (cause instanceof IntegrityException
                              ? "invalid"
                              : "io_failed"));
          DiagnosticLog2.logError("update.install.prepare_failed", stack, cause);
          owner.failWith(
              UpdateManager.errorMessageFor(stageName, cause));
        } else {
          // On success the prepared file is kept, phase becomes 3, and a state change is
          // announced.
          owner.installFile = prepared;
          owner.phase = 3;
          owner.uiDirty = true;
          owner.notifyStateChanged();
        }
        break;
      }
      default: {
        WallpaperService owner = (WallpaperService) primary;
        BodyWriter response = (BodyWriter) secondary;
        WallpaperEventReporter play = (WallpaperEventReporter) tertiary;
        String operation = (String) quaternary;
        // An IO or runtime failure while writing is sent to the client twice: a kind-17 bundle
        // with the detail, then a kind-14 message with ordinal 3 for IO and 2 otherwise.
        try {
          response.write(new UiUpdateTask(owner, play, 5));
        } catch (IOException | RuntimeException ex) {
          String failure =
              "phase=" + operation + " "
                  + Formats.describeFailure(ex);
          Bundle details = new Bundle();
          details.putBoolean("error", true);
          details.putString("event", "wallpaper.video.remote_error");
          details.putString("detail", failure);
          owner.sendToClient(owner.clientToken, 17, 0, details);
          owner.sendToClient(
              owner.clientToken, 14,
              KeyCodeNames
                  .ordinal(
                      ex instanceof IOException
                          ? 3
                          : 2),
              null);
          owner.mainHandler.post(
              new WallpaperEventReporter(owner, operation, 1));
        }
        break;
      }
    }
  }


  /**
   * Second pairing step, run for kind 12. Under the manager's lock it checks that the request is
   * current and PREPARING and that the config is unchanged, then marks it DISPATCHING before
   * switching input and searching.
   */
  private void pairInput() {
    final HomeActivity activity = (HomeActivity) primary;
    final InputPairingManager owner = (InputPairingManager) secondary;
    final PairingRequest request = (PairingRequest) tertiary;
    final DeviceProfile profile = (DeviceProfile) quaternary;
    // Pending input is cleared before any check, so even a rejected request resets it.
    activity.pendingInput = "";
    // This one kind-6 failure runnable serves every rejection path and is also handed to the
    // search task.
    DispatchRunnable fail = new DispatchRunnable(
        activity, request, 6);
    synchronized (owner) {
      // Expiry is applied before the status is read, so a request it marks stale can fail the
      // PREPARING check.
      request.expireIfStale(SystemClock.elapsedRealtime());
      if (owner.request != request || !"PREPARING".equals(request.status)) {
        owner.handler.post(fail);
        return;
      }
      try {
        // A changed fingerprint, a disabled profile or any exception from these checks ends in
        // FAILED, with the error published and the failure posted.
        if (!request.configKey.equals(owner.settings.sourcePairingFingerprint())
            || !profile.isEnabled(activity)) {
          throw new IllegalStateException("入口或配置已变化");
        }
      } catch (Exception ignored) {
        request.status = "FAILED";
        owner.error = "入口或配置已变化，请重新测试";
        owner.publishState();
        owner.handler.post(fail);
        return;
      }
      // Setting DISPATCHING inside the lock stops a second task for the same request from passing
      // the PREPARING check.
      request.status = "DISPATCHING";
    }
    AppHelpers.beginInputTransition("source_pairing", request.sessionId);
    DiagnosticLog2.logInfo(
        "input.transition.link",
        AppHelpers.describeTransition()
            + " sourceRequest=" + request.testId);
    HomeGuardService.requestHome(activity, "input_pairing_test");
    HomeGuardService.noteSavedInput(activity, false);
    DispatchTask3 task = new DispatchTask3(
        owner, request, fail, profile, activity, 0);
    // An available profile runs the search on the manager's executor and keeps its future in
    // searchTask; otherwise the search runs inline on this thread.
    if (profile.isAvailable()) {
      owner.searchTask = owner.executor.submit(task);
    } else {
      task.run();
    }
  }

  /**
   * First pairing step, run for kind 17: it checks that the request is current and PREPARING and
   * that a profile exists, then queues the kind-12 step or cancels the run.
   */
  private void finishPairing() {
    final InputPairingManager owner = (InputPairingManager) primary;
    final PairingRequest request = (PairingRequest) secondary;
    final DeviceProfile profile = (DeviceProfile) tertiary;
    final SwitchDispatcher result = (SwitchDispatcher) quaternary;
    synchronized (owner) {
      request.expireIfStale(SystemClock.elapsedRealtime());
      if (owner.request != request
          || !"PREPARING".equals(request.status)) {
        return;
      }
      // A missing profile fails the request under the lock and publishes the error.
      if (profile == null) {
        request.status = "FAILED";
        owner.error = "入口暂不可用，请重新检测";
        owner.publishState();
        return;
      }
    }
    // result's first and second slots must hold the home activity and the manager.
    HomeActivity activity = (HomeActivity) result.first;
    InputPairingManager manager = (InputPairingManager) result.second;
    // The next step is queued only while the home screen is active and focused; otherwise the run
    // is cancelled by name.
    if (activity.isScreenActive() && activity.hasWindowFocus()) {
      activity.requestNavigation(
          "input.pairing",
          new DispatchTask(
              activity, manager, request,
              profile, 12));
    } else {
      manager.cancel(request.runName, true);
    }
  }

}
