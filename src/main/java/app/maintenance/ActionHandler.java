/*
 * Holds a kind code and three untyped slots, and each interface method it implements casts those
 * slots to the types it needs. One class therefore serves as a display-diagnostics writer,
 * latch-based result and bitmap receivers, a note saver, a list builder, a phone-task executor for
 * backup, restore and file browsing, an icon manifest writer, an uninstall confirmer and a
 * signal-source check handler. Only execute2 and onFailure read kind; the other methods assume the
 * caller built the instance with matching slot contents, and a mismatch fails with
 * ClassCastException at the first cast. Several paths share state with their owners under locks,
 * such as the file bridge's offers map and the AdbLink's drafts and export maps, and report
 * progress through the PhoneTask they receive.
 */
package app.maintenance;

import com.google.common.collect.ImmutableList;

import O.l_2;
import O.o_2;
import O.p_2;

import app.backup.BackupExportTask;

import app.ui.ExportCallback;
import app.ui.FileAction;
import app.ui.ThrowingTask;
import app.ui.DeviceReport;
import app.ui.DialogRegistry;
import app.ui.StorageFiles;
import app.ui.DeviceRules;
import app.ui.ChildModeStore;
import app.ui.DirectoryEntry;
import app.ui.IconPackManifest;
import app.ui.FileTransferBridge;
import app.ui.QuietTvUtils;
import app.ui.DeferredAction2;
import app.ui.BitmapCallback2;
import app.ui.AdbLink;
import app.ui.ChildRecordAction;
import app.ui.DiagnosticLog2;
import app.ui.TaskDispatcher;
import app.ui.DeviceProfile;
import app.ui.FileEntry;
import app.ui.FocusAwareDialog;
import app.ui.IoRunnable;
import app.ui.SourceSheet;
import app.ui.DesktopBackupManager;
import app.ui.IconLibrary;
import app.ui.JsonEntry;
import app.ui.ByteWriter;
import app.ui.AppsPanel;
import app.ui.ListLoader;
import app.ui.ConfigEditor;
import app.ui.NoteController;
import app.ui.TvSourceSettingsPage;
import app.ui.PhoneTask;
import app.ui.RetryableIOException;
import app.ui.ResultListener;
import app.ui.AdbCommand;
import app.ui.BackupExecutor;
import app.ui.ResultListener2;
import app.ui.ErrorCallback;
import app.ui.ActionRunnable9;
import app.ui.ComponentChecker;
import app.ui.AppEntry2;
import app.ui.DeviceInfo;
import app.core.DispatchRunnable;
import app.dispatch.SwitchDispatcher;
import app.components.DownloadProgressListener;
import app.compat.LegacyDisplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import y.P_2;

// Shared implementation of several callbacks; kind selects the variant where a method has more than one.
public final class ActionHandler
        implements p_2, ResultListener2, ThrowingTask, ByteWriter, ListLoader, AdbCommand, ResultListener, BitmapCallback2, ErrorCallback {
    /**
     * Selects the branch in execute2 (5 backup actions, 6 restore, anything else the directory
     * listing) and in onFailure (10 source picker, anything else the settings page); every other
     * method ignores it.
     */
    public final int kind;
    /**
     * All three slots are untyped, so their runtime types must match the casts of whichever method
     * gets called on this instance.
     */
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;

    /**
     * Builds the display-report variant used by runChecked: primary is the report, secondary the
     * Context, tertiary the text of the export-time diagnostic windows, or null when none was
     * collected.
     */
    public ActionHandler(DeviceReport report, Context context, String auditWindows) {
        this.kind = 2;
        this.primary = report;
        this.secondary = context;
        this.tertiary = auditWindows;
    }

    /**
     * Stores second in tertiary and third in secondary, the reverse of the parameter order; every
     * method's casts are written against this layout, so swapping the two assignments would break
     * each variant built here.
     */
    public ActionHandler(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.primary = first;
        this.tertiary = second;
        this.secondary = third;
    }

    /**
     * Builds the whole block in a separate DeviceRules buffer and appends it to the report only at
     * the end, so the report gets nothing from this call if an exception escapes earlier. Each
     * display query sits in its own try, so one failing API adds an unreadable line naming the
     * exception class and the remaining probes still run.
     */
    @Override
    public void runChecked() {
        DeviceReport writer = (DeviceReport) this.primary;
        Context context = (Context) this.secondary;
        String auditWindows = (String) this.tertiary;
        StringBuilder lines = writer.report;
        DeviceRules formatter = new DeviceRules();
        formatter.appendLine("系统采样时间 Unix 毫秒", Long.toString(System.currentTimeMillis()));
        // A null WindowManager gives a null display, which yields the single no-default-Display
        // line and skips every display probe below.
        WindowManager wms = (WindowManager) context.getSystemService("window");
        Display dsp = (wms == null) ? null : wms.getDefaultDisplay();
        if (dsp == null) {
            formatter.appendLine("显示接口", "系统未提供默认 Display");
        } else {
            try {
                formatter.appendLine("默认显示 ID", Integer.toString(dsp.getDisplayId()));
            } catch (Exception error) {
                formatter.appendLine("默认显示 ID", "无法读取：" + error.getClass().getSimpleName());
            }
            try {
                Point visibleSize = new Point();
                dsp.getSize(visibleSize);
                formatter.appendLine("Display.getSize（应用可用尺寸）", DeviceRules.formatSize(visibleSize.x, visibleSize.y));
            } catch (Exception error) {
                formatter.appendLine("Display.getSize（应用可用尺寸）", "无法读取：" + error.getClass().getSimpleName());
            }
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                dsp.getMetrics(displayMetrics);
                formatter.appendLine("Display.getMetrics", DeviceRules.describeMetrics(displayMetrics));
            } catch (Exception error) {
                formatter.appendLine("Display.getMetrics", "无法读取：" + error.getClass().getSimpleName());
            }
            // Read once here and reused by both API-level checks further down.
            int currentSdkInt = Build.VERSION.SDK_INT;
            try {
                Point reportedSize = new Point();
                dsp.getRealSize(reportedSize);
                formatter.appendLine("Display.getRealSize（系统报告，非面板保证）", DeviceRules.formatSize(reportedSize.x, reportedSize.y));
            } catch (Exception error) {
                formatter.appendLine("Display.getRealSize（系统报告，非面板保证）", "无法读取：" + error.getClass().getSimpleName());
            }
            try {
                DisplayMetrics realMetrics = new DisplayMetrics();
                dsp.getRealMetrics(realMetrics);
                formatter.appendLine("Display.getRealMetrics", DeviceRules.describeMetrics(realMetrics));
            } catch (Exception error) {
                formatter.appendLine("Display.getRealMetrics", "无法读取：" + error.getClass().getSimpleName());
            }
            // Mode queries are only attempted from API 23; older systems get one fixed line
            // instead of the current and supported mode lines.
            if (currentSdkInt >= 23) {
                try {
                    formatter.appendLine("原始当前模式", DeviceInfo.describeCurrentMode(dsp));
                } catch (Exception error) {
                    formatter.appendLine("原始当前模式", "无法读取：" + error.getClass().getSimpleName());
                }
                try {
                    formatter.appendLine("原始支持模式", DeviceInfo.describeSupportedModes(dsp));
                } catch (Exception error) {
                    formatter.appendLine("原始支持模式", "无法读取：" + error.getClass().getSimpleName());
                }
            } else {
                formatter.appendLine("原始显示模式", "当前系统低于 API23，无标准模式列表");
            }
            try {
                Point compatibleSize = (Point) LegacyDisplay.currentMode(context, dsp).size;
                formatter.appendLine("DisplayCompat 当前尺寸", DeviceRules.formatSize(compatibleSize.x, compatibleSize.y));
            } catch (Exception error) {
                formatter.appendLine("DisplayCompat 当前尺寸", "无法读取：" + error.getClass().getSimpleName());
            }
            // The int 10 selects this SwitchDispatcher's behaviour; here it is used only for
            // describeDisplays.
            SwitchDispatcher compatSwitcher = new SwitchDispatcher(context, dsp, 10);
            try {
                formatter.appendLine("DisplayCompat 支持尺寸", compatSwitcher.describeDisplays());
            } catch (Exception error) {
                formatter.appendLine("DisplayCompat 支持尺寸", "无法读取：" + error.getClass().getSimpleName());
            }
            // Below API 23 an extra note marks the compatibility sizes as estimates rather than a
            // full mode list.
            if (currentSdkInt < 23) {
                formatter.appendLine("兼容尺寸范围", "API17–22 仅返回尺寸估计，不是完整显示模式列表");
            }
        }
        // Both properties are read through reflection on android.os.SystemProperties, and a
        // failure of the lookup or the call is reported per property as an unreadable line.
        String[] sizeProperties = new String[]{"vendor.display-size", "sys.display-size"};
        for (int propertyIndex = 0; propertyIndex < sizeProperties.length; propertyIndex++) {
            String propertyName = sizeProperties[propertyIndex];
            try {
                String rawValue = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, propertyName);
                // Null or empty gives the empty-value label; otherwise the whole string must be
                // WxH with each side 1 to 5 digits and no leading zero, so 3840x2160 is kept while
                // 0x0, 03840x2160 or 1920x1080p get the non-standard label.
                String reportedValue = rawValue == null || rawValue.isEmpty() ? "空值（未提供尺寸）" : rawValue.matches("[1-9][0-9]{0,4}x[1-9][0-9]{0,4}") ? rawValue : "非标准尺寸值，已省略";
                formatter.appendLine(propertyName, reportedValue);
            } catch (Exception error) {
                formatter.appendLine(propertyName, "无法读取：" + error.getClass().getSimpleName());
            }
        }
        ((StringBuilder) formatter.text).append("\n[导出时诊断窗口]\n").append((auditWindows == null) ? "未采集\n" : auditWindows);
        // Static text from DeviceRules; when it is null the section instead asks to return to the
        // home screen and regenerate the log.
        String bundledRules = DeviceRules.rulesSource;
        ((StringBuilder) formatter.text).append("\n[本进程首页最近绘制]\n").append((bundledRules == null) ? "未采集；请先返回首页，再进入诊断日志重新生成\n" : bundledRules);
        // The remaining lines are fixed statements about what the report does not measure,
        // appended whatever the readings above were.
        formatter.appendLine("底层 Surface 缓冲区尺寸", "未采集；普通 View 无公开读取接口，需电脑侧核对本应用图层");
        formatter.appendLine("面板原生分辨率", "未确认；当前模式、兼容尺寸及最大支持模式均不等同于面板规格");
        formatter.appendLine("判断范围", "视图、WindowMetrics 和 Canvas 尺寸不是底层缓冲区尺寸；4K 模式或 4K 视频输入不能单独证明原生 4K 界面。未请求切换模式，未修改系统尺寸，未采集画面或显示设备名称。");
        lines.append(((StringBuilder) formatter.text).toString());
    }

    /**
     * Stores both values in the one-element array slots before counting down, so a thread
     * returning from await on the same latch sees both writes; null values are passed through
     * unchanged.
     */
    @Override
    public void onResult(Object deviceState, String displayMode) {
        Object[] profileSlot = (Object[]) this.primary;
        String[] errorSlot = (String[]) this.tertiary;
        CountDownLatch latch = (CountDownLatch) this.secondary;
        profileSlot[0] = deviceState;
        errorSlot[0] = displayMode;
        latch.countDown();
    }

    /**
     * Passes the existing memo to saveNote only when the controller's existing flag is set,
     * otherwise null; the list and any IOException come straight from saveNote.
     */
    @Override
    public ArrayList run() throws IOException {
        NoteController notesPanel = (NoteController) this.primary;
        String map = (String) this.tertiary;
        String fileUri = (String) this.secondary;
        return notesPanel.store.saveNote(map, fileUri, notesPanel.existing ? notesPanel.findMemo(map) : null);
    }

    /**
     * Returns one o_2 per index from 0 up to clearFlag.a minus one, each given previous,
     * clearFlag, the index, the primary slot, supports at that index and the two strings; supports
     * must hold at least clearFlag.a entries or the loop throws ArrayIndexOutOfBoundsException,
     * and a count of zero or less gives an empty list.
     */
    @Override
    public ImmutableList g(int previous, P_2 clearFlag, int[] supports) {
        l_2 onResult = (l_2) this.primary;
        String newChannel = (String) this.tertiary;
        String oldFlag = (String) this.secondary;
        ImmutableList.Builder manifests = ImmutableList.builder();
        for (int current = 0; current < clearFlag.a; current++) {
            manifests.add(new o_2(previous, clearFlag, current, onResult, supports[current], newChannel, oldFlag));
        }
        return manifests.build();
    }

    /**
     * Runs the flag check and the store or recycle under the flag's monitor, so it is one step
     * against other code that locks the same AtomicBoolean. When the flag is set the bitmap is
     * kept in the reference; otherwise a non-null bitmap is recycled and not kept. The latch is
     * counted down in every case, including a null bitmap.
     */
    @Override
    public void onBitmapReady(Bitmap profile) {
        AtomicBoolean cancelled = (AtomicBoolean) this.primary;
        AtomicReference<Bitmap> bitmap = (AtomicReference<Bitmap>) this.tertiary;
        CountDownLatch finished = (CountDownLatch) this.secondary;
        synchronized (cancelled) {
            if (cancelled.get()) {
                bitmap.set(profile);
            } else if (profile != null) {
                profile.recycle();
            }
            finished.countDown();
        }
    }

    /**
     * Any kind other than 5 or 6 runs the directory listing in the default branch.
     */
    @Override
    public JSONObject execute2(PhoneTask task) throws IOException, InterruptedException, JSONException {
        switch (this.kind) {
            case 5:
                return handleBackupAction(task);
            case 6:
                AdbLink controller = (AdbLink) this.primary;
                String profileId = (String) this.tertiary;
                BackupExecutor recordManager = (BackupExecutor) this.secondary;
                // Progress -1 is reported before the work starts and 100 only after the refresh
                // action has run.
                task.updateProgress("正在恢复，完成后请重新扫码核对", -1);
                try {
                    controller.runAction(new ChildRecordAction(profileId, 8), true, true);
                    ((ActionRunnable9) controller.refreshAction).run();
                    task.updateProgress("恢复已完成，正式恢复记录已保存", 100);
                    return new JSONObject().put("restored", profileId);
                } catch (IOException instruction) {
                    // Any IOException from the restore or the refresh becomes a
                    // RetryableIOException with the flag true, keeping only the message.
                    throw new RetryableIOException(instruction.getMessage(), true);
                } finally {
                    // Cleared on success and on failure alike, so the record manager does not stay
                    // in recovery once this call returns or throws.
                    recordManager.recoveryActive = false;
                }
            default:
                FileTransferBridge controller2 = (FileTransferBridge) this.primary;
                String namespace = (String) this.tertiary;
                String directoryToken = (String) this.secondary;
                // Checked before listing and again before notifying listeners, so an interrupted
                // task does not go on to publish its list.
                task.checkNotInterrupted();
                List<FileEntry> children = Collections.emptyList();
                Uri rootUri = null;
                File rootFile = null;
                String rootLabel = "";
                String parentLabel = "";
                // The received namespace lists nothing, giving an empty listing with empty labels
                // that still replaces the published source below.
                if (namespace.equals("received")) {
                    // received files: nothing to list
                } else if (directoryToken.isEmpty()) {
                    // An empty token means the namespace root: a granted tree root is used when
                    // one exists and is still accessible, otherwise missing storage permissions
                    // raise an IOException, and only with every permission granted are the storage
                    // roots listed directly.
                    rootUri = ComponentChecker.findRoot(controller2.context, namespace.equals("usb"));
                    if (rootUri == null || !ComponentChecker.isAccessible(controller2.context, rootUri)) {
                        rootUri = null;
                    }
                    if (rootUri != null) {
                        String authorizedName = ComponentChecker.pathOf(rootUri);
                        children = ComponentChecker.listChildren(controller2.context, rootUri, authorizedName);
                        rootLabel = namespace.equals("usb") ? "已授权 U 盘" : "已授权目录";
                    } else if (StorageFiles.getMissingPermissions(controller2.context).length > 0) {
                        throw new IOException("请先在电视完成存储或目录授权");
                    } else {
                        children = StorageFiles.listStorageRoots(controller2.context, namespace.equals("usb"));
                    }
                } else {
                    // A non-empty token must name a directory offered by an earlier listing; a
                    // file token, or one dropped by a later root listing, gets the
                    // directory-changed error.
                    DirectoryEntry record;
                    synchronized (controller2) {
                        record = (DirectoryEntry) controller2.offers.get(directoryToken);
                    }
                    if (record == null || !record.item.isDirectory) {
                        throw new IOException("目录已变化，请从存储根目录重新读取");
                    }
                    // The entry's root, tree URI and labels carry over, and children are listed
                    // through the tree URI when there is one, or as plain files otherwise.
                    controller2.checkSource(record);
                    rootFile = record.root;
                    rootUri = record.treeUri;
                    parentLabel = record.parentName;
                    rootLabel = record.item.name;
                    children = (rootUri == null) ? StorageFiles.listEntries(record.item.file) : ComponentChecker.listChildren(controller2.context, rootUri, record.item.uri);
                }
                JSONArray listing = new JSONArray();
                synchronized (controller2) {
                    // A root listing clears all earlier tokens first, so ids from older listings
                    // stop resolving once the root is read again.
                    if (directoryToken.isEmpty()) {
                        controller2.offers.clear();
                    }
                    // The cap counts offers already held plus the new children and is checked
                    // before anything is inserted: 1,990 existing offers and 20 children give
                    // 2,010 and fail with nothing added, while a root listing is measured only
                    // against its own children because of the clear above.
                    if (controller2.offers.size() + children.size() > 2000) {
                        throw new IOException("目录项过多，请从根目录重新读取较小目录");
                    }
                    for (FileEntry item : children) {
                        // Each child gets a fresh random id, and callers refer to entries only by
                        // that id, never by path.
                        String id = UUID.randomUUID().toString();
                        // When neither a root file nor a tree URI is known, as for the
                        // storage-roots listing, each child's own file becomes its root, and its
                        // descendants inherit that root through DirectoryEntry.root.
                        File itemFile = (rootFile != null || rootUri != null) ? rootFile : item.file;
                        controller2.offers.put(id, new DirectoryEntry(item, itemFile, rootUri, directoryToken));
                        listing.put(new JSONObject()
                                .put("id", id)
                                .put("name", item.name)
                                .put("directory", item.isDirectory)
                                .put("bytes", item.size));
                    }
                    // The listing and its labels are published inside the same lock as the offers,
                    // so readers holding the bridge lock see them together.
                    controller2.sourceFiles = listing;
                    controller2.fileSource = namespace;
                    controller2.fileFolder = rootLabel;
                    controller2.fileParent = parentLabel;
                }
                task.checkNotInterrupted();
                // Runs outside the lock, after the second interruption check.
                controller2.onChanged.run();
                task.updateProgress("文件列表已更新", 100);
                return new JSONObject();
        }
    }

    /**
     * Each action needs a matching argument type; an unknown action or a wrong type falls through
     * to the final non-retryable error.
     */
    private JSONObject handleBackupAction(PhoneTask task) throws IOException, InterruptedException, JSONException {
        AdbLink controller = (AdbLink) this.primary;
        String action = (String) this.tertiary;
        Object argument = this.secondary;
        task.checkNotInterrupted();
        if (action.equals("prepareFromFile") && (argument instanceof String)) {
            // The opened stream is closed by the try block whether the import succeeds or throws;
            // the staged result is returned unchanged for the user to confirm.
            DownloadProgressListener opaqueFile = ((FileTransferBridge) controller.bridge).openFile((String) argument);
            try (InputStream stream = (InputStream) opaqueFile.key) {
                ExportCallback callback = new ExportCallback(task, 0);
                JSONObject staged = controller.importStream(stream, opaqueFile.checkpoint, callback);
                task.updateProgress("备份已校验，请核对内容后确认导入", 100);
                return staged;
            }
        }
        // The token is checked under the drafts lock, the import runs without holding it, and the
        // token is removed only after runAction returns, so a failed import leaves the draft in
        // place for another attempt.
        if (action.equals("admit") && (argument instanceof String)) {
            String token = (String) argument;
            synchronized ((HashMap) controller.pendingDrafts) {
                if (!((HashMap) controller.pendingDrafts).containsKey(token)) {
                    throw new RetryableIOException("导入草稿已不可用，请重新传入", false);
                }
            }
            FileAction writer = new FileAction(task, token, 0);
            JsonEntry result = (JsonEntry) controller.runAction(writer, true, false);
            synchronized ((HashMap) controller.pendingDrafts) {
                ((HashMap) controller.pendingDrafts).remove(token);
            }
            ((ActionRunnable9) controller.refreshAction).run();
            task.updateProgress("备份已导入，桌面保持当前配置", 100);
            return new JSONObject().put("backupId", result.request.backupId);
        }
        // Only Boolean.TRUE creates a backup; false, null or any other value falls through to the
        // invalid-action error.
        if (action.equals("create") && Boolean.TRUE.equals(argument)) {
            ExportCallback creator = new ExportCallback(task, 3);
            JsonEntry result = (JsonEntry) controller.runAction(creator, true, false);
            ((ActionRunnable9) controller.refreshAction).run();
            task.updateProgress("桌面备份已创建", 100);
            return new JSONObject().put("backupId", result.request.backupId);
        }
        if (action.equals("remove") && (argument instanceof String)) {
            String identifier = (String) argument;
            controller.runAction(new FileAction(task, identifier, 1), true, true);
            ((ActionRunnable9) controller.refreshAction).run();
            task.updateProgress("备份已删除，当前桌面和素材保持不变", 100);
            return new JSONObject().put("removed", identifier);
        }
        // Unlike create and retry, any Boolean is accepted here, so both true and false reach the
        // dispatcher.
        if (action.equals("automatic") && (argument instanceof Boolean)) {
            controller.runAction(new SwitchDispatcher(task, argument, 26), true, false);
            ((ActionRunnable9) controller.refreshAction).run();
            task.updateProgress("自动备份设置已更新", 100);
            return new JSONObject();
        }
        if (action.equals("retry") && Boolean.TRUE.equals(argument)) {
            // Waits up to two minutes for the recovery record check on the manager's worker.
            CountDownLatch confirmed = new CountDownLatch(1);
            BackupExecutor recoveryManager = BackupExecutor.getInstance(controller.context);
            DeferredAction2 callback = new DeferredAction2(9, confirmed);
            recoveryManager.executor.execute(new TaskDispatcher(recoveryManager, callback, 12));
            // A timeout throws a retryable error; on success the interruption check runs before
            // the refresh.
            if (!confirmed.await(120L, TimeUnit.SECONDS)) {
                throw new RetryableIOException("恢复记录核对尚未确认", true);
            }
            task.checkNotInterrupted();
            ((ActionRunnable9) controller.refreshAction).run();
            task.updateProgress("已重新读取备份恢复记录", 100);
            return new JSONObject();
        }
        if (action.equals("export") && (argument instanceof JSONObject)) {
            JSONObject options = (JSONObject) argument;
            // Options must have exactly these two keys with these types: {"id":"a","media":true}
            // passes, while any third key or media given as a string is rejected with the
            // invalid-options error.
            if (options.length() == 2 && (options.opt("id") instanceof String) && (options.opt("media") instanceof Boolean)) {
                boolean includeMedia = options.getBoolean("media");
                String backupId = options.getString("id");
                String token = UUID.randomUUID().toString();
                // A random token names both the cache file and the later download path; the
                // extension follows the media choice, .zip with media and .json without.
                File archive = new File(controller.context.getCacheDir(), "phone-backup-" + token + (includeMedia ? ".zip" : ".json"));
                task.updateProgress("正在校验并导出正式备份", -1);
                try {
                    controller.runAction(new BackupExportTask(controller, task, backupId, includeMedia, archive), false, true);
                } catch (IOException error) {
                    task.checkNotInterrupted();
                    throw error;
                }
                task.checkNotInterrupted();
                // The archive is registered under its token only after the export returned, so the
                // download path in the reply maps to a written file.
                synchronized ((HashMap) controller.exportFiles) {
                    ((HashMap) controller.exportFiles).put(token, archive);
                }
                task.updateProgress("备份已导出，可下载到手机", 100);
                return new JSONObject()
                        .put("download", "api/downloads/backup/" + token)
                        .put("bytes", archive.length())
                        .put("backupId", backupId)
                        .put("media", includeMedia);
            }
            throw new RetryableIOException("导出选项无效", false);
        }
        throw new RetryableIOException("备份操作无效", false);
    }

    /**
     * Reuses the baseline when the payload matches the library's last payload byte for byte, two
     * null arrays also counting as equal; otherwise parses the payload against the cached bytes
     * and the baseline's revision. The result goes to slot zero of the output array, which must
     * have at least one element.
     */
    @Override
    public void write(byte[] payload) throws IOException {
        IconLibrary source = (IconLibrary) this.primary;
        IconPackManifest[] output = (IconPackManifest[]) this.tertiary;
        IconPackManifest baseline = (IconPackManifest) this.secondary;
        if (!Arrays.equals(payload, source.lastPayload)) {
            IconPackManifest current = IconPackManifest.parseSigned(payload, source.cachedBytes, baseline.revision);
            output[0] = current;
            return;
        }
        output[0] = baseline;
    }

    /**
     * Does nothing when the panel is detached. Before uninstalling it looks the app up again and
     * requires it installed, not preinstalled, with the same install time and no protection
     * reason; anything else throws the state-changed error, which the catch reports on the sheet
     * like any other failure.
     */
    @Override
    public void onResult(String confirmation) {
        AppsPanel panel = (AppsPanel) this.primary;
        AppEntry2 targetApp = (AppEntry2) this.tertiary;
        DesktopBackupManager pendingManager = (DesktopBackupManager) this.secondary;
        if (panel.attached) {
            try {
                AppEntry2 current = panel.takeoverRestorer.findApp(null, targetApp.packageName);
                if (current != null && current.installed && !current.preinstalled
                        && current.installTime == targetApp.installTime
                        && panel.operationExecutor.getProtectionReason(current, true).isEmpty()) {
                    // Parent verification runs before the uninstall intent is built, so if it
                    // throws nothing is dispatched and the error reaches the sheet.
                    ChildModeStore store = new ChildModeStore(panel, 1);
                    store.requireParentVerification(targetApp.packageName, confirmation);
                    Intent request = new Intent("android.intent.action.DELETE",
                            Uri.parse("package:" + targetApp.packageName))
                            .putExtra("android.intent.extra.RETURN_RESULT", true);
                    // Set before dispatching so the pending package is known when the result comes
                    // back, and reset to empty when dispatch reports failure.
                    panel.pendingUninstall = targetApp.packageName;
                    boolean launched = QuietTvUtils.dispatchExternal(
                            "entry=app.uninstall " + DiagnosticLog2.describeIntent(request),
                            new DispatchRunnable(panel, request, 24));
                    // The PIN dialog and the sheet's dialog are closed only after the system
                    // uninstall screen was launched.
                    if (launched) {
                        panel.initialized = true;
                        DialogRegistry.dismissPinDialog(panel.activity);
                        ((FocusAwareDialog) pendingManager.dialog).dismiss();
                    } else {
                        panel.pendingUninstall = "";
                        panel.showError("系统卸载入口不可用。");
                    }
                } else {
                    throw new IOException("应用状态已变化，请刷新后重新确认");
                }
            } catch (Exception error) {
                panel.showSheetError(pendingManager, error);
            }
        }
    }

    /**
     * Both branches recheck the chosen source and the capability before applying anything.
     */
    @Override
    public void onFailure(Object deviceState, Exception throwable) {
        int branch = this.kind;
        switch (branch) {
            case 10:
                SourceSheet picker = (SourceSheet) this.primary;
                String requestedName = (String) this.tertiary;
                IoRunnable applyConfig = (IoRunnable) this.secondary;
                DeviceProfile capability = (DeviceProfile) deviceState;
                // Cleared before the visibility check, so the picker leaves its busy state even
                // when it is no longer shown and the result is dropped.
                picker.busy = false;
                if (picker.isShowing() && picker.attached) {
                    // An error, a missing capability, a source name that no longer matches the
                    // stored HDMI choice, or a disabled capability gives the re-pair message
                    // instead of applying.
                    if (throwable != null || capability == null
                            || !requestedName.equals(picker.prefs.getWatchHdmi())
                            || !capability.isEnabled(picker.host)) {
                        picker.showError("信号源或固件已变化，请重新配对");
                    } else {
                        try {
                            // pendingProfile holds the profile only while applyConfig runs, and the finally
                            // block always resets it to null.
                            picker.pendingProfile = capability;
                            applyConfig.run();
                        } catch (Exception failure) {
                            picker.showError(failure.getMessage());
                        } finally {
                            picker.pendingProfile = null;
                        }
                    }
                }
                return;
            default:
                TvSourceSettingsPage host = (TvSourceSettingsPage) this.primary;
                String originalSource = (String) this.tertiary;
                ConfigEditor rewriteConfig = (ConfigEditor) this.secondary;
                DeviceProfile deviceCapability = (DeviceProfile) deviceState;
                Activity hostActivity = host.activity;
                // Returns before testPending is cleared, so an inactive, finishing or destroyed
                // page keeps its pending flag and shows nothing.
                if (!host.active || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                    return;
                }
                host.testPending = false;
                // Same checks as the picker branch: an error, a missing capability, a changed
                // source or a disabled capability ends with a notice and no edit.
                if (throwable != null || deviceCapability == null
                        || !originalSource.equals(host.sourceSelector.getWatchHdmi())
                        || !deviceCapability.isEnabled(host)) {
                    host.showNotice("信号源或固件已变化，请重新选择。");
                    return;
                }
                try {
                    rewriteConfig.edit(deviceCapability);
                } catch (Exception editFailure) {
                    // A failed edit also clears enableAfterTest before the notice is shown.
                    host.enableAfterTest = false;
                    host.showNotice("信号源暂不可用，请重新选择。");
                }
        }
    }
}
