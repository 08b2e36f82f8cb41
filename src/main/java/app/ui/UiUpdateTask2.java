/*
 * Applies results of background work to UI owners, with kind choosing the owner type and the
 * update. Most branches compare the stored generation with a counter on the owner and drop the
 * result when the owner has closed or moved on. Where the result holds a bitmap or a running
 * server, the stale path releases it. The branches cover wallpaper thumbnails and posters, the
 * file browser listing, upload and pairing QR sessions, region search results, weather refresh
 * failures and focus restoration in the weather sheet.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import home.quiet.tv.WallpaperFilesActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class UiUpdateTask2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object data;
    public final Object result;
    /**
     * Snapshot of the owner's request counter when the work began, compared against pickerIndex,
     * scanGeneration, attemptCount, searchId, generation or renderCount depending on the branch.
     * For the poster branch it is the target passed on to BitmapApplyTask.
     */
    public final int generation;

    public UiUpdateTask2(WallpaperScreen screen, String type, Bitmap poster, int target) {
        this.kind = 1;
        this.owner = screen;
        this.data = type;
        this.result = poster;
        this.generation = target;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
        final WallpaperScreen screen = (WallpaperScreen) owner;
        final int generation = this.generation;
        final RoundedImageView2 thumbnail = (RoundedImageView2) data;
        final Bitmap bitmap = (Bitmap) result;
        // A thumbnail decoded for an earlier picker index, or after the picker closed, is dropped
        // without touching the view.
        if (screen.picker != null && generation == screen.pickerIndex) {
            thumbnail.setImageBitmap(bitmap);
        }
        break;
        }
        case 1: {
        WallpaperScreen screen = (WallpaperScreen) owner;
        String asset = (String) data;
        Bitmap poster = (Bitmap) result;
        int target = generation;
        try {
            // If savePoster reports false, the poster goes no further, so it is recycled and no
            // blur is made.
            if (!screen.settings.savePoster(asset, poster)) {
                poster.recycle();
                return;
            }
            DisplayMetrics metrics = screen.activity.getResources().getDisplayMetrics();
            // The blurred copy is sized to the full display, for example 1920 by 1080 on a 1080p
            // screen, and both bitmaps go to BitmapApplyTask on the handler.
            Bitmap blur = DockDrawable.createBlurredBitmap(metrics.widthPixels, metrics.heightPixels, screen.appState, poster);
            screen.handler.post(new BitmapApplyTask(screen, target, poster, blur, asset));
        } catch (IOException exception) {
            poster.recycle();
            DiagnosticLog2.logError("wallpaper.video.poster_failed", "optional=true " + Diagnostics.describeFailure(exception), exception);
        } catch (RuntimeException exception) {
            poster.recycle();
            DiagnosticLog2.logError("wallpaper.video.poster_failed", "optional=true " + Diagnostics.describeFailure(exception), exception);
        } catch (OutOfMemoryError exception) {
            poster.recycle();
            DiagnosticLog2.logError("wallpaper.video.poster_failed", "optional=true " + Diagnostics.describeFailure(exception), exception);
        }
        break;
        }
        case 2: {
        final WallpaperFilesActivity activity = (WallpaperFilesActivity) owner;
        final int generation = this.generation;
        final ArrayList<File> files = (ArrayList<File>) data;
        final File directory = (File) result;
        if (activity.destroyed || generation != activity.scanGeneration) {
            break;
        }
        activity.fileList.setEnabled(true);
        // A null directory means the list shows storage roots; otherwise the header names the
        // current folder.
        activity.statusText.setText(files.isEmpty()
                ? "没有可读取的文件；请检查 U 盘是否已挂载或使用局域网上传。"
                : directory == null
                ? "选择本地存储或 U 盘"
                : "选择图片或视频  " + directory.getName());
        final ArrayList<String> labels = new ArrayList<String>();
        // Inside a folder, the first row is the go-up entry, so rows are shifted by one from
        // files: with three files the adapter holds four labels and file i sits at row i + 1.
        if (directory != null) {
            labels.add("返回上一级");
        }
        for (File file : files) {
            labels.add(directory == null
                    ? file.equals(Environment.getExternalStorageDirectory())
                    ? "本地存储"
                    : "U 盘  " + file.getName()
                    : file.isDirectory() ? "[文件夹] " + file.getName() : file.getName());
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels);
        activity.fileList.setAdapter(adapter);
        activity.fileList.setOnItemClickListener(new FileItemClickListener(activity, directory, files));
        (files.isEmpty() ? activity.systemPickButton : activity.fileList).requestFocus();
        break;
        }
        case 3: {
        final WallpaperUploadController controller = (WallpaperUploadController) owner;
        final int generation = this.generation;
        final UploadServer server = (UploadServer) data;
        final Bitmap bitmap = (Bitmap) result;
        // A closed dialog or a newer attempt leaves this server and QR bitmap orphaned, so the
        // server is stopped and the bitmap recycled.
        if (controller.dialog == null || generation != controller.attemptCount) {
            server.stop();
            bitmap.recycle();
            break;
        }
        controller.session = server;
        final UploadDialog dialog = controller.server;
        String status = server.getUploadUrl();
        String code = server.connectionCode;
        dialog.statusText.setText(status);
        TextView address = dialog.addressText;
        boolean chinese = dialog.chinese;
        String label = chinese ? "连接码\n" : "Connection code\n";
        SpannableString content = new SpannableString(TagKeys.join(label, code));
        int labelLength = label.length();
        // Only the label is restyled: for the English label the spans cover characters 0 to 16,
        // fifteen characters plus the newline, which makes it smaller and about 70 percent opaque
        // white while the code keeps the default style.
        content.setSpan(new AbsoluteSizeSpan(dialog.styles.dp(11.0f)), 0, labelLength,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new ForegroundColorSpan(0xB3FFFFFF), 0, labelLength,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        address.setText(content);
        address.setContentDescription((chinese ? "连接码  " : "Connection code  ") + code);
        address.setVisibility(View.VISIBLE);
        controller.qrView.setImageBitmap(bitmap);
        controller.mainHandler.postDelayed(controller.timeoutTask, 2000);
        break;
        }
        case 4: {
        final RegionPicker picker = (RegionPicker) owner;
        SheetDialog expected = (SheetDialog) data;
        final int requestId = this.generation;
        final List results = (List) result;
        // After the online search fails, local matches are shown only if the same dialog and
        // search are still current, followed by a dimmed note in size 12.
        if (picker.listAdapter == expected && requestId == picker.searchId) {
            final List matches = results;
            picker.showResults(matches, false);
            picker.resultList.addView(picker.activity.createDimmedText(picker.localize(
                    "联网搜索暂不可用，可使用本地结果",
                    "Online search unavailable. Local results remain available."), 12));
        }
        break;
        }
        case 5: {
        final RegionPicker picker2 = (RegionPicker) owner;
        final int requestId = this.generation;
        PairingServer pairing = (PairingServer) data;
        final Bitmap qr = (Bitmap) result;
        // Same staleness rule as the upload branch: a closed connection sheet or a newer request
        // stops the pairing server and recycles its QR.
        if (picker2.connectionAdapter == null || requestId != picker2.generation) {
            pairing.stop();
            qr.recycle();
            break;
        }
        picker2.pendingTask = pairing;
        picker2.bitmap = qr;
        picker2.imageView.setImageBitmap(qr);
        picker2.statusView.setText(pairing.sessionPathPrefix());
        final String address = pairing.pairingCode;
        // localize picks one of the two string resources, and the pairing code is put into that
        // format.
        picker2.detailView.setText(String.format(picker2.localize(
                picker2.activity.getString(2131427352),
                picker2.activity.getString(2131427351)), address));
        picker2.mainHandler.postDelayed(picker2.connectTimeout, 2000);
        break;
        }
        case 6: {
        final RegionPicker picker3 = (RegionPicker) owner;
        SheetDialog expected = (SheetDialog) data;
        final int requestId = this.generation;
        final LinkedHashMap values = (LinkedHashMap) result;
        if (picker3.listAdapter == expected && requestId == picker3.searchId) {
            // The LinkedHashMap values keep insertion order when they are copied into the list;
            // the true flag sets these apart from the local fallback.
            picker3.showResults(new ArrayList<>(values.values()), true);
        }
        break;
        }
        case 7: {
        final WeatherRefresher refresher = (WeatherRefresher) owner;
        final int requestId = this.generation;
        String reportedKey = (String) data;
        Exception failure = (Exception) result;
        boolean chinese = refresher.chinese;
        // The failure applies only if the refresher still runs, no newer request was made, and the
        // cache key for the current language still matches the one the request used.
        if (refresher.started && requestId == refresher.generation
                && reportedKey.equals(refresher.settings.buildCacheKey(chinese))) {
            refresher.loading = false;
            refresher.statusMessage = chinese ? "天气暂不可用" : "Weather unavailable";
            // The default backoff is five minutes; the 404 and 503 cases change only the message.
            long delay = 300000L;
            if (failure instanceof WeatherServiceException) {
                WeatherServiceException service = (WeatherServiceException) failure;
                if (service.statusCode == 404) {
                    refresher.statusMessage = chinese
                            ? "此来源暂不支持该地点，请更换地点或天气来源"
                            : "This source cannot resolve the place. Choose another place or source.";
                }
                if (service.statusCode == 503) {
                    refresher.statusMessage = chinese
                            ? "所选天气源未配置，请切换来源"
                            : "The selected source is not configured. Choose another source.";
                }
                if (service.statusCode == 429) {
                    refresher.rateLimited = true;
                    // Rate limiting backs off at least 30 minutes, or longer if the service asks:
                    // a retryAfterMs of 3600000 gives one hour, and one of 60000 still gives
                    // 1800000.
                    delay = Math.max(1800000L, service.retryAfterMs);
                    refresher.statusMessage = chinese
                            ? "天气更新受限，请稍后再试"
                            : "Weather refresh limited. Try later.";
                }
            }
            // elapsedRealtime is monotonic, so wall-clock changes don't move the deadline; the
            // same delay then schedules the next attempt.
            refresher.backoffUntilMs = SystemClock.elapsedRealtime() + delay;
            refresher.publishState();
            refresher.scheduleRefresh(delay);
        }
        break;
        }
        default: {
        WeatherSettingsSheet sheet = (WeatherSettingsSheet) owner;
        final SheetDialog dialog = (SheetDialog) data;
        final int renderGeneration = this.generation;
        final Object preferredTag = result;
        // Focus is restored only for the sheet and render pass that queued this task, and only
        // while its dialog is still showing.
        if (sheet.dialog != dialog || renderGeneration != sheet.renderCount
                || !dialog.dialog.isShowing()) {
            break;
        }
        View target = preferredTag == null ? null : dialog.root.findViewWithTag(preferredTag);
        // When the preferred view is missing, hidden or disabled, focus falls back to a page
        // default: cancel on the consent page, the automatic option on the location page, and
        // otherwise the current provider's button.
        if (target == null || !target.isShown() || !target.isEnabled()) {
            target = dialog.root.findViewWithTag(sheet.page.equals("consent")
                    ? "weather-consent-cancel"
                    : sheet.page.equals("location")
                    ? "weather-sheet-auto"
                    : "appearance-weather-sheet-provider-" + sheet.prefs.getProvider());
        }
        if (target != null) {
            target.requestFocusFromTouch();
        }
        break;
        }
        }
    }

    /**
     * Generic constructor; data and result are cast in run according to kind, so mismatched types
     * fail there with ClassCastException.
     */
    public UiUpdateTask2(Object owner, int generation, Object data, Object result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.data = data;
        this.result = result;
    }

    public UiUpdateTask2(Object owner, SheetDialog dialog, int generation, Object result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = dialog;
        this.generation = generation;
        this.result = result;
    }
}
