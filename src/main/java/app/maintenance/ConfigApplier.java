/*
 * Serves as a track-entry factory for audio tracks and as a task body for two settings operations
 * chosen by kind. g wraps each track in an h_2 entry that shares one AudioFormatFilter built from
 * owner and holder. In execute2, kind 1 toggles booting into the saved signal source after
 * confirming nothing changed since it was read. Any other kind applies a batch of icon
 * replacements. Fields are untyped and cast per branch, so the constructor used must match the
 * method and kind later called.
 */
package app.maintenance;

import com.google.common.collect.ImmutableList;

import O.h_2;
import O.l_2;
import O.p_2;
import O.s_2;

import app.ui.ActionRunnable9;
import app.ui.AdbCommand;
import app.ui.ChildModeStore;
import app.ui.DeviceProfile;
import app.ui.DesktopBackupManager;
import app.ui.TvClient;
import app.ui.DownloadHandle;
import app.ui.ExportCallback;
import app.ui.AppHelpers;
import app.ui.InputPairingManager;
import app.ui.InputRoute;
import app.ui.PhoneTask;
import app.ui.RetryableIOException;
import app.ui.SourceToggleTask;
import app.ui.CatalogStore;
import app.ui.WeatherGpuResources;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.dispatch.StatusReporter;

import y.P_2;

public final class ConfigApplier implements p_2, AdbCommand {

    public final int kind;
    public final Object owner;
    public final Object holder;
    public final Object extra;
    public final boolean enabled;

    public ConfigApplier(int kind, Object owner, Object holder, Object extra, boolean enabled) {
        this.kind = kind;
        this.owner = owner;
        this.holder = holder;
        this.extra = extra;
        this.enabled = enabled;
    }

    /**
     * codec is read from extra at the renderer index, and enabled is passed unchanged to every
     * entry.
     */
    @Override
    public ImmutableList g(int target, P_2 desc, int[] eligibility) {
        s_2 self = (s_2) this.owner;
        l_2 old = (l_2) this.holder;
        int codec = ((int[]) this.extra)[target];
        AudioFormatFilter additional = new AudioFormatFilter(self, old);
        ImmutableList.Builder b = ImmutableList.builder();
        for (int j = 0; j < desc.a; j++)
            b.add(new h_2(target, desc, j, old,
                    eligibility[j], enabled, additional, codec));
        return b.build();
    }

    @Override
    public JSONObject execute2(PhoneTask task) {
        try {
            switch (kind) {
                case 1: {
                    StatusReporter app = (StatusReporter) owner;
                    String identity = (String) holder;
                    JSONObject requested = (JSONObject) extra;
                    boolean original = (boolean) enabled;
                    task.checkNotInterrupted();
                    task.updateProgress("正在核对已保存的信号源", -1);
                    Context context = (Context) app.context;
                    // Only one signal-source task may run at a time; a busy pairing manager stops
                    // this one before anything is read.
                    if (InputPairingManager.obtain(context).isBusy()) {
                        throw new RetryableIOException("另一项信号源任务尚未结束，请先确认或停止", false);
                    }
                    ChildModeStore store = new ChildModeStore(context, 3);
                    ChildModeStore launcher = new ChildModeStore(context, 0);
                    // The stored pairing fingerprint and boot package must still equal what the
                    // caller read. Otherwise the user is asked to reload rather than overwrite
                    // newer settings.
                    if (!identity.equals(store.sourcePairingFingerprint())
                            || !requested.optString("startup").equals(
                            launcher.getBootPackage())) {
                        throw new RetryableIOException("信号源或开机设置已变化，请重新读取", false);
                    }
                    // A route is resolved only when enabling, so disabling passes a null target
                    // device.
                    InputRoute route = original ? InputRoute.fromJson(
                            launcher.getWatchHdmi()) : null;
                    DeviceProfile target = route == null
                            ? null : route.resolve(context);
                    // The toggle runs on the main thread through app.memoryStats, and app.settings
                    // runs only after it returns normally.
                    JSONObject result = (JSONObject) ((CatalogStore)
                            app.memoryStats).runOnMainThread(new SourceToggleTask(
                                    app, identity, store, requested, launcher,
                                    original, target, task), new ExportCallback(task, 0));
                    ((ActionRunnable9) app.settings).run();
                    task.updateProgress(original ? "已开启开机自动进入"
                            : "已关闭开机自动进入", 100);
                    return result;
                }
                default: {
                    TvClient self = (TvClient) owner;
                    WeatherGpuResources plan = (WeatherGpuResources) holder;
                    LinkedHashMap icons = (LinkedHashMap) extra;
                    boolean hidePulldown = (boolean) enabled;
                    // proof is a one-element array handed to DesktopBackupManager so code there
                    // can set it. If it reads true when an IOException arrives, the failure is
                    // reported with the flag true and a prompt to re-read the icons. Otherwise the
                    // original message is reported with the flag false.
                    boolean[] proof = {false};
                    DownloadHandle flag = new DownloadHandle(new ExportCallback(task, 5));
                    try {
                        int applied = AppHelpers.applyIconBatch(self.context,
                                self.context, plan, icons, hidePulldown,
                                new DesktopBackupManager(flag, task, proof));
                        ((ActionRunnable9) self.handler).run();
                        task.updateProgress("已替换 " + applied + " 个图标", 100);
                        return new JSONObject().put("applied", applied).put("planId",
                                (String) plan.planId);
                    } catch (IOException error) {
                        throw new RetryableIOException(proof[0]
                                ? "保存结果待核对，请重新读取当前图标" : error.getMessage(), proof[0]);
                    }
                }
            }
        } catch (Throwable method$throwable) {
            // Every throwable leaves unchanged, checked IOException or JSONException included.
            // sneakyThrow never returns, so this throw only ends the path.
            throw sneakyThrow(method$throwable);
        }
    }

    /**
     * Track-selection constructor: kind is fixed to 0, and extra must be an int array with an
     * entry for each renderer index later passed to g.
     */
    public ConfigApplier(s_2 owner, l_2 holder, boolean enabled, int[] extra) {
        kind = 0;
        this.owner = owner;
        this.holder = holder;
        this.enabled = enabled;
        this.extra = extra;
    }

    // Lets checked exceptions pass through a method that does not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
