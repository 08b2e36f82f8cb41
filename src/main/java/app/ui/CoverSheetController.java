/*
 * Runs the cover sheet dialog. show() builds the sheet and starts an upload connection on a single
 * background executor. receiveUpload streams a phone upload into a new file in the CoverStore
 * directory and posts it to the main thread, where the user can pick it and apply it, or ask to
 * restore the default cover instead. generation (bumped by cancelTask) and the receiving flag are
 * shared across threads, so work from an older connection detects that it is stale and only one
 * upload is held at a time. buildContent always redraws every view from the fields (wide,
 * restoreDefault, chosen, statusMessage, candidateBitmap), so callers change fields first and
 * rebuild or refresh afterwards. Every close funnels into onClosed, which cancels the connection,
 * frees bitmaps and drops an unapplied candidate.
 */
package app.ui;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.WorkTask;
import app.core.CoverReceivedTask;
import app.core.TaskRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CoverSheetController {
    public final HostActivity context;

    /**
     * Store that owns the cover directory; candidate files are created in it and removed through
     * it.
     */
    public final CoverStore cache;

    /**
     * Main-looper handler used to post received covers and to schedule refreshTask, whose pending
     * posts cancelTask removes.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Single thread, so queued shutdowns and connection setups run one at a time in submission
     * order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Held while an upload is being received or while a received candidate waits for confirmation;
     * receiveUpload claims it with compareAndSet, so a second upload is rejected.
     */
    public final AtomicBoolean receiving = new AtomicBoolean();

    /**
     * The open sheet, or null when none is showing; most methods return early on null.
     */
    public SheetDialog dialogHolder;

    /**
     * buildContent nulls this and the view fields below, then recreates only those its current
     * branch uses, so later updates null-check each one.
     */
    public RoundedImageView qrView;

    public TextView connectionView;

    public TextView statusView;

    public AlphaFadeView reconnectButton;

    public AlphaFadeView applyButton;

    public FrameLayout candidateFrame;

    /**
     * Bitmap shown in qrView; clearQr recycles it, and buildContent and refreshStatus set it on
     * the view again.
     */
    public Bitmap qrBitmap;

    /**
     * Preview of the received cover; when it is non-null, buildContent adds the preview row.
     */
    public Bitmap candidateBitmap;

    /**
     * Bundle written by saveState; onClosed keeps it only when the cover was applied.
     */
    public Bundle savedState;

    /**
     * View focused before show; onClosed returns focus to it if it is still attached to a window.
     */
    public View previousFocus;

    public Runnable onComplete;

    /**
     * Running upload server; a non-null value hides the reconnect button and blanks the connecting
     * text.
     */
    public UploadServer task;

    /**
     * Bumped whenever the connection is cancelled, so work started for an older
     * connection can tell that it is stale.
     */
    public volatile int generation;

    /**
     * Received cover awaiting apply; Apply is enabled only while this is non-null and chosen is
     * set.
     */
    public volatile File candidateFile;

    public String packageName;

    public String label;

    /**
     * host and code are shown together once host is non-empty; startConnection clears both.
     */
    public String host = "";

    public String code = "";

    /**
     * Address from the local network lookup; null stops startConnection with the same-network
     * hint.
     */
    public String localAddress;

    /**
     * When empty, statusView is hidden and the reconnect button stays hidden.
     */
    public String statusMessage = "";

    /**
     * True for the upload layout with the QR panel and action bar; false for the two-button menu.
     */
    public boolean wide;

    /**
     * When true, buildContent shows the restore-default confirmation regardless of wide.
     */
    public boolean restoreDefault;

    /**
     * Set by clicking the candidate frame; drives its highlight and, with candidateFile, the Apply
     * button.
     */
    public boolean chosen;

    /**
     * Once true, closing keeps the candidate file and savedState.
     */
    public boolean applied;

    /**
     * Set while a commit is in flight; the page is frozen meanwhile.
     */
    public boolean committing;

    /**
     * Set once the feature has finished.  After it the page cannot be opened again and
     * closing it no longer runs {@code onComplete}.
     */
    public boolean finished;

    public final PollingTask refreshTask = new PollingTask(0, this);

    public CoverSheetController(HostActivity context) {
        this.context = context;
        cache = CoverStore.getInstance(context);
    }

    /**
     * Walks every descendant depth-first; the group passed in is not changed itself, which is why
     * setCommitting enables root separately.
     */
    public static void setTreeEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setTreeEnabled((ViewGroup) child, enabled);
            }
        }
    }

    /**
     * Freeze the page for the duration of a commit, or release it again.
     */
    public final void setCommitting(boolean busy) {
        committing = busy;
        // The flag is recorded even without a dialog, so later rebuilds and updateApplyEnabled
        // still see it.
        if (dialogHolder == null) {
            return;
        }
        dialogHolder.root.setEnabled(!busy);
        // Not cancelable while busy, so Back or an outside touch cannot close the sheet
        // mid-commit.
        dialogHolder.dialog.setCancelable(!busy);
        setTreeEnabled(dialogHolder.contentLayout, !busy);
        setTreeEnabled(dialogHolder.buttonBar, !busy);
        // The header close button sits outside contentLayout/buttonBar.
        View close = dialogHolder.root.findViewWithTag("sheet-close");
        if (close != null) {
            close.setEnabled(!busy);
        }
        updateApplyEnabled(); // refreshes the Apply button's enabled state
    }

    /**
     * Leaves the restore confirmation by clearing restoreDefault and the status, rebuilding, then
     * focusing the restore button if the rebuilt layout has one.
     */
    public final void resetToDefaultCover() {
        if (committing || dialogHolder == null) {
            return;
        }
        restoreDefault = false;
        statusMessage = "";
        buildContent();
        View cover = dialogHolder.contentLayout.findViewWithTag("cover-restore");
        if (cover != null) {
            // requestFocusFromTouch takes focus even when the device is in touch mode, so a remote
            // user lands back on the button.
            cover.requestFocusFromTouch();
        }
    }

    public final void updateCandidateBackground() {
        if (candidateFrame != null) {
            // The view's selected state is cleared and the chosen look comes only from the
            // drawable built below.
            candidateFrame.setSelected(false);
            boolean selected = chosen;
            // A fresh drawable on each call: a brighter fill and opaque white border when chosen,
            // fainter values otherwise.
            candidateFrame.setBackgroundDrawable(new RoundedDrawable(
                    context.uiScale,
                    8f * 1.2f,
                    8f * 1.2f,
                    selected ? 0x20FFFFFF : 0x0DFFFFFF,
                    selected ? 0xFFFFFFFF : 0x35FFFFFF,
                    false,
                    false
            ));
        }
    }

    // -------------------------------------------------------------------
    // Dialog lifetime
    // -------------------------------------------------------------------

    public final void dismiss() {
        // With a dialog open, cleanup runs through onClosed; with none, the connection is still
        // cancelled and an unapplied candidate dropped.
        if (dialogHolder != null) {
            Dialog dialog = dialogHolder.dialog;
            onClosed(); // forget the holder first so the dismiss listener is a no-op
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        } else {
            cancelTask();
            // A commit in flight or an applied cover keeps its file.
            if (!committing && !applied) {
                deleteCandidate();
            }
        }
    }

    public final void deleteCandidate() {
        // The volatile field is cleared before removal, and chosen and the preview bitmap are
        // reset, so Apply and the preview both disappear with the file.
        File file = candidateFile;
        candidateFile = null;
        cache.removeIfOrphan(file);
        chosen = false;
        if (candidateBitmap != null) {
            candidateBitmap.recycle();
            candidateBitmap = null;
        }
    }

    /**
     * Copies exactly contentLength bytes from bod into a temp file, converts it into a new cover
     * file and posts that to the UI thread. owner is the generation the connection started with,
     * and the upload aborts once cancelTask bumps generation. On any failure both files are
     * deleted, and receiving is released unless a newer connection has taken it over.
     */
    public final void receiveUpload(int owner, String packageName, InputStream bod,
                                    long contentLength, TimedStopCondition stop) throws IOException {
        // The flag stays set after a successful upload; only a failure or startConnection releases
        // it.
        if (!receiving.compareAndSet(false, true)) {
            throw new IOException("已收到封面，请先在电视确认 / Confirm the received cover on TV");
        }
        File incoming = null;
        File stale = null;
        boolean accepted = false;
        try {
            // The app is checked before any file is created and again after conversion; a failure
            // at either point exits through the finally cleanup.
            AppUtils.checkApp(context, packageName);
            cache.ensureDir();
            // Raw bytes go to a temp file in the cover directory, while stale is the separate
            // destination for the converted cover.
            File temp = File.createTempFile("incoming-", ".tmp", (File) cache.coverDir);
            incoming = temp;
            stale = cache.newCoverFile();
            long remaining = contentLength;
            byte[] buffer = new byte[16 * 1024];
            try (FileOutputStream output = new FileOutputStream(temp)) {
                // A contentLength of zero or less skips the loop, so conversion runs on an empty
                // temp file.
                while (remaining > 0) {
                    // Stop as soon as the session ends or the connection is replaced.
                    if (owner != generation || !stop.isAvailable()) {
                        throw new IOException("上传会话已结束 / Session ended");
                    }
                    // Each read asks for at most 16 KiB or what remains; for example, 40,000 bytes
                    // arrive as 16384, 16384 and 7232 when the stream fills every request, and an
                    // early end of stream fails as an incomplete upload.
                    int read = bod.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) {
                        throw new IOException("图片传输未完成 / Incomplete upload");
                    }
                    output.write(buffer, 0, read);
                    remaining -= read;
                }
            }
            // Conversion can exhaust memory on large images; the OutOfMemoryError handler below
            // reports that as an IOException.
            AppHelpers.writeCoverImage(temp, stale);
            AppUtils.checkApp(context, packageName);
            // Rechecked after the slow conversion, since cancelTask may have bumped generation in
            // the meantime.
            if (owner != generation || !stop.isAvailable()) {
                throw new IOException("上传会话已结束 / Session ended");
            }
            // From here on the new cover file and the receiving flag belong to the UI thread.
            accepted = true;
            // Once posted, the converted file is left to the posted task, which also carries the
            // owner generation.
            mainHandler.post(new CoverReceivedTask(this, owner, stale, 2));
        } catch (OutOfMemoryError oom) {
            throw new IOException("电视无法处理这张图片，请选择较小图片 / Image too large for this TV");
        } finally {
            // The raw temp file is removed on every path, success included.
            CoverStore.deleteCoverFile(incoming);
            if (!accepted) {
                CoverStore.deleteCoverFile(stale);
                if (owner == generation) {
                    receiving.set(false);
                }
            }
        }
    }

    public final void onClosed() {
        // Cleared first, so buildContent, setCommitting and the other holder-guarded methods
        // become no-ops during and after the close.
        dialogHolder = null;
        cancelTask();
        clearQr();
        // savedState outlives the dialog only after apply, so saveState can still write it with no
        // dialog open.
        if (!applied) {
            savedState = null;
        }
        // While a commit is running or after it was applied, the candidate file is kept.
        if (committing || applied) {
            // keep the file — but the bitmap is no longer shown and must still be freed
            if (candidateBitmap != null) {
                candidateBitmap.recycle();
                candidateBitmap = null;
            }
        } else {
            deleteCandidate();
        }
        // Focus goes back only if the earlier view is still attached to a window.
        if (previousFocus != null && previousFocus.getWindowToken() != null) {
            previousFocus.requestFocus();
        }
        previousFocus = null;
        if (onComplete != null && !finished) {
            onComplete.run();
        }
    }

    public final void clearQr() {
        // The image is detached from qrView before recycling, so the view never draws a recycled
        // bitmap.
        if (qrView != null) {
            qrView.setImageDrawable(null);
        }
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    // -------------------------------------------------------------------
    // Content
    // -------------------------------------------------------------------

    public final void buildContent() {
        if (dialogHolder == null) {
            return;
        }
        // Full rebuild: every view is removed and every view field nulled, and the branch chosen
        // below recreates only what it shows.
        dialogHolder.contentLayout.removeAllViews();
        dialogHolder.buttonBar.removeAllViews();
        dialogHolder.setActionsVisible(wide);
        dialogHolder.markLayoutPending(wide ? 390f : 280f, wide ? 520f : 380f);
        qrView = null;
        connectionView = null;
        statusView = null;
        reconnectButton = null;
        applyButton = null;
        candidateFrame = null;

        dialogHolder.titleView.setText(restoreDefault ? "恢复默认封面？" : "应用封面");

        // The confirmation always shows the action bar; Cancel returns through
        // resetToDefaultCover, and focus starts on Cancel.
        if (restoreDefault) {
            dialogHolder.setActionsVisible(true);
            AppHelpers.buildAppRow(context, dialogHolder, packageName, label,
                    "恢复应用自带封面，移除当前自定义封面。\n应用数据保留。", false);
            statusView = createText(statusMessage, 11f, 0xFFFF9A9F);
            statusView.setVisibility(statusMessage.isEmpty() ? View.GONE : View.VISIBLE);
            dialogHolder.contentLayout.addView(statusView);
            AlphaFadeView dismiss = dialogHolder.addButtonToBar("取消", () -> resetToDefaultCover());
            AlphaFadeView confirm = dialogHolder.addButtonToBar("恢复默认封面", new CoverSheetAction(this, 2));
            AppHelpers.styleConfirmButtons(context, dialogHolder, dismiss, confirm, false);
            // The focus request is queued on the button's message queue and runs after this build
            // returns.
            dismiss.post(() -> dismiss.requestFocusFromTouch());
            return;
        }

        // In the narrow menu, Upload switches to wide, rebuilds and connects; the holder check
        // ignores a click that arrives after close.
        if (!wide) {
            AlphaFadeView uploadButton = dialogHolder.addContentButton("手机上传封面",
                    () -> {
                if (dialogHolder != null) {
                    wide = true;
                    buildContent();
                    startConnection();
                }
            });
            styleSecondaryButton(uploadButton, false);
            AlphaFadeView resetButton = dialogHolder.addContentButton("恢复默认封面", new CoverSheetAction(this, 5));
            resetButton.setTag("cover-restore");
            styleSecondaryButton(resetButton, true);
            uploadButton.requestFocus();
            return;
        }

        LinearLayout connection = context.createRow();
        connection.setGravity(Gravity.CENTER_VERTICAL);
        connection.setPadding(context.toPixels(14.35f), context.toPixels(14.35f), context.toPixels(14.35f), context.toPixels(14.35f));
        connection.setBackgroundDrawable(context.createGradientBackground(
                8f * 1.2f,
                0x0DFFFFFF,
                0x0DFFFFFF,
                0x1FFFFFFF
        ));
        qrView = new RoundedImageView(context, context.uiScale);
        qrView.setPadding(context.toPixels(3.84f), context.toPixels(3.84f), context.toPixels(3.84f), context.toPixels(3.84f));
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrView.setContentDescription("上传地址二维码");
        qrView.setImageBitmap(qrBitmap);
        // The QR square is 72 × 1.2 = 86.4 units before toPixels.
        connection.addView(qrView, new LinearLayout.LayoutParams(context.toPixels(72.0f * 1.2f), context.toPixels(72.0f * 1.2f)));

        ViewGroup text = context.createColumn();
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textLp.leftMargin = context.toPixels(16.0f * 1.2f);
        connection.addView(text, textLp);
        TextView title = createText("手机上传应用封面", 14.4f, 0xFFFFFFFF);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.addView(title);
        TextView hint = createText("推荐 720 × 406  最低 360 × 203\nJPG / PNG / 静态 WebP  不超过 2 MB",
                11.04f, 0xB3FFFFFF);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = context.toPixels(8.0f * 1.2f);
        text.addView(hint, hintLp);
        LinearLayout.LayoutParams connectionLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        connectionLp.topMargin = context.toPixels(10.56f);
        connectionLp.bottomMargin = 0;
        dialogHolder.contentLayout.addView(connection, connectionLp);

        // Left empty here; refreshStatus fills it at the end of the build.
        connectionView = createText("", 9.12f, 0xB3FFFFFF);
        connectionView.setTag("cover-connection");
        text.addView(connectionView);

        LinearLayout preview = context.createRow();
        preview.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        preview.setClipChildren(false);
        preview.setClipToPadding(false);
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, context.toPixels(72.0f * 1.2f));
        previewLp.topMargin = context.toPixels(14.4f);
        previewLp.bottomMargin = 0;
        // The preview row and frame exist only once a candidate bitmap has arrived; otherwise
        // candidateFrame stays null.
        if (candidateBitmap != null) {
            dialogHolder.contentLayout.addView(preview, previewLp);
        }
        if (candidateBitmap != null) {
            candidateFrame = new FrameLayout(context);
            candidateFrame.setContentDescription("选择收到的封面");
            candidateFrame.setTag("cover-candidate");
            candidateFrame.setFocusable(true);
            candidateFrame.setFocusableInTouchMode(true);
            candidateFrame.setClickable(true);
            candidateFrame.setOnTouchListener(new ClickTouchListener(candidateFrame));
            candidateFrame.setPadding(context.toPixels(5.7f), context.toPixels(5.7f),
                    context.toPixels(5.7f), context.toPixels(5.7f));
            updateCandidateBackground();
            ImageView preview16x9 = new ImageView(context);
            preview16x9.setImageBitmap(candidateBitmap);
            preview16x9.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview16x9.setBackgroundDrawable(context.createGradientBackground(4.0f * 1.2f, 0, 0, 0));
            QuietTvUtils.enableOutlineClip(preview16x9);
            candidateFrame.addView(preview16x9, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Weights 1 and 2 around a fixed gap give the frame about a third of the remaining row
            // width.
            preview.addView(candidateFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            View space = new View(context);
            preview.addView(space, new LinearLayout.LayoutParams(context.toPixels(16.0f * 1.2f), 1));
            View padding = new View(context);
            preview.addView(padding, new LinearLayout.LayoutParams(0, 1, 2f));
            // Clicking only marks the candidate as chosen; applying is a separate Apply click.
            candidateFrame.setOnClickListener(view -> {
                chosen = true;
                updateCandidateBackground();
                updateApplyEnabled();
            });
        }

        statusView = createText(statusMessage, 10.848f, 0xB3FFFFFF);
        statusView.setTag("cover-status");
        statusView.setVisibility(statusMessage.isEmpty() ? View.GONE : View.VISIBLE);
        dialogHolder.contentLayout.addView(statusView);

        // refreshStatus shows Reconnect only when no task runs and a status message is present.
        reconnectButton = context.createButton("重新连接", () -> startConnection());
        stylePrimaryButton(reconnectButton);
        LinearLayout.LayoutParams reconnectLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, context.toPixels(30.0f));
        reconnectLp.topMargin = context.toPixels(8.0f);
        dialogHolder.contentLayout.addView(reconnectButton, reconnectLp);

        dialogHolder.addButtonToBar("取消", () -> dismiss());
        applyButton = dialogHolder.addButtonToBar("应用封面", new CoverSheetAction(this, 8));
        applyButton.setTag("cover-apply");
        applyButton.setBackgroundDrawable(new RoundedDrawable(context.uiScale, 999f,
                999f, 0x29FFFFFF, 0x4DFFFFFF, false, false));
        // The first matching state set wins: white text when disabled, dark text when focused in a
        // focused window, white otherwise.
        applyButton.setTextColor(new ColorStateList(
                new int[][]{
                        {-android.R.attr.state_enabled},
                        {android.R.attr.state_focused, android.R.attr.state_window_focused},
                        new int[0]
                },
                new int[]{0xFFFFFFFF, 0xE6000000, 0xFFFFFFFF}));
        // Apply starts disabled unless a candidate already exists and is chosen.
        updateApplyEnabled();

        refreshStatus();
    }

    public final void saveState(Bundle outState) {
        // With a dialog open the bundle is rebuilt from the fields; otherwise the last saved
        // bundle, kept only after apply, is passed on.
        if (dialogHolder != null) {
            Bundle state = new Bundle();
            state.putString("package", packageName);
            state.putString("label", label);
            state.putBoolean("upload", wide);
            state.putBoolean("restore-confirmation", restoreDefault);
            state.putBoolean("chosen", chosen);
            state.putBoolean("committing", committing);
            if (candidateFile != null) {
                // Only the file name is stored, not the full path.
                state.putString("candidate", candidateFile.getName());
            }
            savedState = state;
        }
        if (savedState != null) {
            outState.putBundle("app-cover", savedState);
        }
    }

    public final void show(String packageName, String label, Runnable onComplete) {
        // Ignored while a sheet is open, while a commit runs, or after the feature has finished.
        if (dialogHolder != null || committing || finished) {
            return;
        }
        applied = false;
        savedState = null;
        this.packageName = packageName;
        this.label = label;
        this.onComplete = onComplete;
        previousFocus = context.getCurrentFocus();

        SheetDialog holder = new SheetDialog(context, "应用封面", null);
        dialogHolder = holder;
        holder.addCloseButton("关闭", () -> dismiss());
        holder.dialog.setOnDismissListener(new DismissHandler(this, holder, 0));
        holder.dialog.setOnKeyListener(new DialogKeyListener(0, this));
        QuietTvUtils.setShowListener(holder.dialog, new CoverSheetAction(this, 3));
        wide = true;
        chosen = false;
        restoreDefault = false;
        statusMessage = "";
        buildContent();
        // The header close button tagged sheet-close is handed to show as its focus target.
        holder.show(holder.root.findViewWithTag("sheet-close"));
        // Connecting after the build means connectionView exists for refreshStatus to update.
        startConnection();
    }

    public final void startConnection() {
        if (dialogHolder == null || committing || !wide) {
            return;
        }
        // cancelTask bumps generation first, so the value captured next identifies only this
        // connection.
        cancelTask();
        int owner = generation;
        // Accept an upload only while no candidate is waiting for confirmation.
        receiving.set(candidateFile != null);
        host = "";
        code = "";
        statusMessage = "";
        clearQr();
        // Refreshed before the address lookup, so the panel shows the connecting text and no stale
        // code meanwhile.
        refreshStatus();
        localAddress = DeviceInfo.findLocalIpAddress(context);
        if (localAddress == null) {
            statusMessage = "请先让手机与电视连接同一个局域网";
            refreshStatus();
            return;
        }
        // Package and label are copied into locals, so the background work uses this connection's
        // values even if the fields change.
        String connectionPackage = packageName;
        String connectionLabel = label;
        // Queued behind any shutdown that cancelTask just submitted to the same single-thread
        // executor.
        executor.execute(new WorkTask(this, connectionPackage, connectionLabel,
                localAddress, owner, 1));
    }

    public final void cancelTask() {
        // The bump makes any receiveUpload still holding the old value abort at its next check.
        generation++;
        mainHandler.removeCallbacks(refreshTask);
        UploadServer running = task;
        task = null;
        if (running != null) {
            // closed is set on the calling thread before the shutdown itself is queued on the
            // executor.
            running.closed = true;
            executor.execute(new TaskRunner(13, running));
        }
    }

    // -------------------------------------------------------------------
    // Shared button helpers
    // -------------------------------------------------------------------

    public final void styleSecondaryButton(AlphaFadeView button, boolean last) {
        // Starts from the primary style and then overrides size, background and height; the cast
        // needs the button to already hold LinearLayout params.
        stylePrimaryButton(button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.uiScale * 14.4f);
        button.setBackgroundDrawable(new RoundedDrawable(context.uiScale, 21.12f, 21.12f, 0x0DFFFFFF, 0x1FFFFFFF, false, false));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
        lp.height = context.toPixels(39.36f);
        // last drops the bottom margin so the final button sits flush.
        lp.bottomMargin = last ? 0 : context.toPixels(7.2f);
        button.setLayoutParams(lp);
    }

    public final void stylePrimaryButton(AlphaFadeView button) {
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.uiScale * 11.712f);
        button.setBackgroundDrawable(new RoundedDrawable(context.uiScale, 10f * 1.2f, 10f * 1.2f, 0x0DFFFFFF, 0x1FFFFFFF, false, false));
        button.setTextColor(RoundedDrawable.buildStateList(0xFFFFFFFF));
    }

    public final TextView createText(String value, float sp, int color) {
        TextView text = context.createTextView(value, 12);
        // The size passed to createTextView is replaced here by sp × uiScale in pixels; for
        // example, 14.4 at uiScale 2 gives 28.8 px.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * context.uiScale);
        text.setTextColor(color);
        return text;
    }

    public final void updateApplyEnabled() {
        if (applyButton == null) {
            return;
        }
        boolean enabled = chosen && candidateFile != null && !committing;
        applyButton.setEnabled(enabled);
        // Alpha stays at 1 even when disabled; the disabled look comes from the text color state
        // list.
        applyButton.setAlpha(1f);
    }

    public final void refreshStatus() {
        if (connectionView == null) {
            return;
        }
        // An empty host shows the connecting text only while no task exists; with a task running
        // but no host yet, the line is blank.
        connectionView.setText(host.isEmpty()
                ? (task == null ? "正在开启上传…" : "")
                : host + "  连接码  " + code);
        if (qrView != null) {
            qrView.setImageBitmap(qrBitmap);
        }
        if (statusView != null) {
            statusView.setText(statusMessage);
            statusView.setVisibility(statusMessage.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (reconnectButton != null) {
            // Visible only with no running task and a non-empty status, such as the same-network
            // hint.
            reconnectButton.setVisibility(task != null || statusMessage.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

}
