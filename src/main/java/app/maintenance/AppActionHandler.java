/*
 * Adapts one object to several callback interfaces through four untyped slots, which each method
 * casts to its own types. loadRevision parses a signed manifest into one-element arrays owned by
 * the caller. onStatus waits for a qualifying status key, and g builds track entries and flags the
 * recommended video sizes. onResult forwards a choice to the apps panel, and execute2 performs one
 * app operation. An instance only works for the method whose argument types were stored at
 * construction.
 */
package app.maintenance;

import B.J_2;

import com.google.common.collect.ImmutableList;

import O.l_2;
import O.p_2;
import O.r_2;

import app.ui.AdbCommand;
import app.ui.AdbLink;
import app.ui.AdbSession;
import app.ui.AppAction;
import app.ui.AppEntry2;
import app.ui.AppListService;
import app.ui.OperationExecutor;
import app.ui.AppsPanel;
import app.ui.CallableTask;
import app.ui.ChildModeStore;
import app.ui.ComponentChecker;
import app.ui.ValidationException;
import app.ui.ConnectionClosedException;
import app.ui.CoverStore;
import app.ui.DesktopBackupManager;
import app.ui.DownloadCallable;
import app.ui.ExportCallback;
import app.ui.HomePrefs;
import app.ui.PackageCatalog;
import app.ui.PhoneTask;
import app.ui.QuizSettingsStore;
import app.ui.ResultListener2;
import app.ui.RetryableIOException;
import app.ui.StatusListener;
import app.ui.CatalogStore;
import app.ui.TakeoverRestorer;
import app.ui.UpdateManager;
import app.ui.WeatherReport;

import android.graphics.Point;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import y.P_2;
import y.o_2;

public final class AppActionHandler implements p_2, ResultListener2, AdbCommand, StatusListener {
    /**
     * Parses the manifest against the manager's cached bytes and its stored revision, which is 0
     * if never saved. It then publishes the catalog, the raw bytes and the limit through index 0
     * of the three arrays, and returns the catalog's bits.
     */
    public long loadRevision(byte[] encoded, int limit) throws IOException {
        PackageCatalog[] result = (PackageCatalog[]) target;
        byte[][] signed = (byte[][]) buffer;
        int[] usedLength = (int[]) counts;
        result[0] = PackageCatalog.parseSignedManifest(encoded, ((UpdateManager) source).cachedBytes,
                ((UpdateManager) source).prefs.getLong("revision", 0L));
        signed[0] = encoded;
        usedLength[0] = limit;
        return result[0].bits;
    }

    public final Object source;
    public final Object target;
    public final Object buffer;
    public final Object counts;

    public AppActionHandler(UpdateManager caps, PackageCatalog[] installs, byte[][] selected, int[] offset) {
        source = caps;
        target = installs;
        buffer = selected;
        counts = offset;
    }

    /**
     * Parameter order is source, target, counts, buffer, unlike the typed constructor above.
     */
    public AppActionHandler(Object source, Object target, Object counts, Object buffer) {
        this.source = source;
        this.target = target;
        this.counts = counts;
        this.buffer = buffer;
    }

    /**
     * source is a sticky flag set by any pinned status. A non-pinned status is taken only while
     * target is true and either that flag is set or the key is non-empty, so an empty key is
     * accepted after a pinned one. The key goes to counts[0] and the latch in buffer is counted
     * down.
     */
    @Override
    public void onStatus(WeatherReport snapshot, String key, boolean pinned) {
        boolean[] tracking = (boolean[]) source;
        boolean[] active = (boolean[]) target;
        String[] value = (String[]) counts;
        CountDownLatch final_ = (CountDownLatch) buffer;
        if (pinned) tracking[0] = true;
        if (active[0] && !pinned && (tracking[0] || !key.isEmpty())) {
            value[0] = key;
            final_.countDown();
        }
    }

    @Override
    public ImmutableList g(int target, P_2 desc, int[] eligibility) {
        l_2 old = (l_2) source;
        String mime = (String) this.target;
        int codec = ((int[]) counts)[target];
        Point geometry = (Point) buffer;
        // Without a Point the bounds come from old.e and old.f; Integer.MAX_VALUE in either one
        // skips the size search.
        int width = geometry == null ? old.e : geometry.x;
        int height = geometry == null ? old.f : geometry.y;
        boolean portrait = old.h;
        boolean widthLimited = width != Integer.MAX_VALUE && height != Integer.MAX_VALUE;
        int requiredPixels = Integer.MAX_VALUE;
        if (widthLimited) {
            boolean surfacePortrait = width > height;
            for (int index = 0; index < desc.a; index++) {
                o_2 descriptor = desc.d[index];
                if (descriptor.u <= 0 || descriptor.v <= 0) continue;
                int videoWidth = descriptor.u;
                int videoHeight = descriptor.v;
                boolean videoPortrait = videoWidth > videoHeight;
                // With old.h set, the box is rotated when video and surface orientation differ: a
                // 1920x1080 surface and a 1080x1920 video give a 1080x1920 box.
                int targetWidth = portrait && videoPortrait != surfacePortrait ? height : width;
                int targetHeight = portrait && videoPortrait != surfacePortrait ? width : height;
                // Fits the video inside the box keeping its aspect ratio; the cross-product
                // comparison picks which side touches the box edge.
                Point required = videoWidth * targetHeight >= videoHeight * targetWidth
                        ? new Point(targetWidth, J_2.e(videoHeight * targetWidth, videoWidth))
                        : new Point(J_2.e(videoWidth * targetHeight, videoHeight), targetHeight);
                int pixels = descriptor.u * descriptor.v;
                // A track qualifies when both sides reach 98% of the fitted size, truncated, so
                // 1920 accepts 1881 and up. The smallest qualifying pixel count becomes the
                // threshold.
                if (descriptor.u >= (int) (required.x * 0.98f)
                        && descriptor.v >= (int) (required.y * 0.98f) && pixels < requiredPixels)
                    requiredPixels = pixels;
            }
        }
        ImmutableList.Builder b = ImmutableList.builder();
        for (int j = 0; j < desc.a; j++) {
            o_2 descriptor = desc.d[j];
            int pixels = descriptor.u != -1 && descriptor.v != -1
                    ? descriptor.u * descriptor.v : -1;
            // With no threshold every track is recommended. Otherwise only known sizes no larger
            // than the threshold are, so with 1920x1080 as threshold 1280x720 is recommended and
            // 3840x2160 is not.
            boolean recommended = requiredPixels == Integer.MAX_VALUE || pixels != -1 && pixels <= requiredPixels;
            b.add(new r_2(target, desc, j, old, eligibility[j], mime,
                    codec, recommended));
        }
        return b.build();
    }

    @Override
    public void onResult(String value) {
        ((AppsPanel) source).runAction((DesktopBackupManager) target,
                (AppEntry2) counts, (AppAction) buffer, value);
    }

    /**
     * The four uppercase names run over the TV's ADB link and every other name is handled locally.
     * The RetryableIOException flag is true where the change may already have happened.
     */
    @Override
    public JSONObject execute2(PhoneTask task) throws RetryableIOException, InterruptedIOException {
        AppListService self = (AppListService) source;
        String name = (String) target;
        String recipient = (String) counts;
        AppEntry2 current = (AppEntry2) buffer;
        task.checkNotInterrupted();
        task.updateProgress("正在核对应用状态", -1);
        try {
            self.confirmUninstall(name, recipient, new ExportCallback(task, 0));
            // The app is re-read and compared with the snapshot in buffer. An install, removal or
            // enable change made meanwhile stops the operation before anything is written.
            AppEntry2 latest = new TakeoverRestorer(self.context, 0).findApp(null, recipient);
            if (latest == null || latest.installTime != current.installTime
                    || latest.installed != current.installed
                    || latest.enabled != current.enabled)
                throw new RetryableIOException("应用状态已变化，请刷新后重新确认", false);
            // Matching is case-sensitive, so names such as "hide" or "open" never take the ADB
            // path.
            if (!Arrays.asList("ENABLE", "DISABLE", "UNINSTALL", "RESTORE").contains(name)) {
            task.checkNotInterrupted();
            String progress;
            // This only opens a confirmation on the TV, so the list is not refreshed and
            // waitingTelevision is reported as true.
            if (name.equals("systemUninstall")) { 
                    new CatalogStore(self.context, 10).runOnMainThread(new CallableTask(self, name, recipient, task, 0), new ExportCallback(task, 0));
                    progress = "已打开电视卸载确认，请完成后刷新应用列表";
            } else if (name.equals("open")) {
                    task.checkNotInterrupted();
                    new CatalogStore(self.context, 10).applyOnMainThread(recipient,
                            new ExportCallback(task, 0));
                    progress = "已请求打开应用，家长限制和答题按电视规则执行";
            } else if (name.equals("restoreCover")) {
                    ComponentChecker.resetCover(self.context, recipient);
                    task.checkNotInterrupted();
                    CoverStore.getInstance(self.context).removeCover(recipient);
                    progress = "已恢复默认封面";
            } else if (name.equals("boot")) {
                    task.checkNotInterrupted();
                    new ChildModeStore(self.context, 0).setBootApp(recipient, latest.activityName);
                    progress = "已设置开机应用，未立即启动";
            } else {
                // Visibility and dock edits hold the shared QuizSettingsStore write lock so they
                // do not interleave with other holders of it.
                synchronized (QuizSettingsStore.writeLock) {
                    task.checkNotInterrupted();
                    HomePrefs prefs = new HomePrefs(self.context, 1);
                    // The change is refused when a protection reason exists or a child-mode rule
                    // locks the package. A false return from the write means the save was not
                    // confirmed.
                    if (name.equals("hide") || name.equals("show")) {
                        String protection = new OperationExecutor(self.context)
                                .getProtectionReason(latest, false);
                        if (!protection.isEmpty()) throw new RetryableIOException(protection, false);
                        if (new ChildModeStore(self.context, 1).getRuleOrDefault(recipient).locked)
                            throw new RetryableIOException("请先在儿童模式恢复显示", false);
                        if (!(name.equals("hide") ? prefs.hideApp(recipient)
                                : prefs.unhideApp(recipient)))
                            throw new RetryableIOException("显示设置保存未确认", true);
                        progress = name.equals("hide") ? "应用已隐藏" : "已恢复显示";
                    } else {
                        // This check runs before the name is validated, so an unknown name on a
                        // hidden app reports the visibility error.
                        if (!name.equals("dockRemove")
                                && (prefs.isHidden(recipient)
                                || new ChildModeStore(self.context, 1).getRuleOrDefault(recipient).locked))
                            throw new RetryableIOException("请先恢复显示", false);
                        ChildModeStore store = new ChildModeStore(self.context, 2);
                        ArrayList<String> ordered = store.loadDockPackages();
                        if (name.equals("dockRemove")) ordered.remove(recipient);
                        else if (name.equals("dockAdd")) {
                            // The dock is full when the resolved dock meets its limit or the
                            // stored order has 12 entries. Duplicates are not added, and removing
                            // an absent package still saves the unchanged list.
                            if (store.resolveDockPackages().size() >= store.getDockLimit()
                                    || ordered.size() >= 12)
                                throw new RetryableIOException("Dock 已满", false);
                            if (!ordered.contains(recipient)) ordered.add(recipient);
                        } else throw new RetryableIOException("应用操作无效", false);
                        if (!store.saveDockOrder(ordered))
                            throw new RetryableIOException("Dock 保存未确认", true);
                        progress = name.equals("dockRemove") ? "已移除首页位置" : "已添加到首页";
                    }
                }
            }
            if (!name.equals("open") && !name.equals("systemUninstall"))
                self.refreshApps();
            // onChange runs for every local operation, even when the refresh above is skipped.
            self.onChange.run();
            task.updateProgress(progress, 100);
            return new JSONObject().put("package", recipient)
                    .put("waitingTelevision", name.equals("systemUninstall"));
            }
            // Without a connected link the ADB path fails at once, with the flag false.
            AdbLink livePeer = AdbLink.current();
            if (livePeer == null || !((AdbSession) livePeer.session).isConnected())
                throw new RetryableIOException("请先在电视连接应用管理", false);
            String progress;
            // Waits at most 60 seconds on the link's executor; a timeout or interruption falls to
            // the generic catch and is reported as uncertain.
            try { progress = (String) ((ScheduledExecutorService) livePeer.executor).submit(new DownloadCallable(self,
                            livePeer, current, name, recipient, task))
                    .get(60, TimeUnit.SECONDS); }
            catch (ExecutionException exception) {
                // Only validation errors and a closed connection keep their own message, with the
                // flag false.
                Throwable cause = exception.getCause();
                if (cause instanceof ValidationException
                        || cause instanceof ConnectionClosedException)
                    throw new RetryableIOException(cause.getMessage(), false);
                throw new RetryableIOException("应用操作结果待核对，请刷新列表核对，不要重复操作", true);
            } catch (Exception ignored) {
                throw new RetryableIOException("应用操作结果待核对，请刷新列表核对，不要重复操作", true);
            }
            self.refreshApps();
            task.updateProgress(progress, 100);
            return new JSONObject().put("verified", true);
        } catch (RetryableIOException | InterruptedIOException error) {
            // Errors already in the expected form pass unchanged.
            throw error;
        } catch (ValidationException error) {
            throw new RetryableIOException(error.getMessage(), false);
        } catch (Exception error) {
            // Any other failure, such as a JSON error, is reported as uncertain.
            throw new RetryableIOException("应用操作结果待核对，请刷新电视状态", true);
        }
    }
}
