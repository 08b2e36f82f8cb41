/*
 * Mode 0 returns whatever restoreHomeMessage gives for the client's context and force flag; other
 * modes launch a desktop intent and return null, throwing IOException when launchExternal reports
 * failure.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import home.quiet.tv.MaintenanceHelpActivity;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Runs one of two desktop actions chosen by mode. Mode 0 expects a TvClient as source,
 * and any other mode expects a DesktopSwitcher.
 */
public final class ShortcutTask implements Callable {
    public final Object source;
    public final boolean force;
    public final int mode;

    public ShortcutTask(Object source, boolean force, int mode) {
        this.mode = mode;
        this.source = source;
        this.force = force;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws PackageManager.NameNotFoundException, IOException, JSONException {
        switch (this.mode) {
            case 0:
                TvClient desktopIconManager = (TvClient) this.source;
                boolean force = this.force;
                return MaintenanceHelpActivity.restoreHomeMessage(desktopIconManager.context, force);
            default:
                DesktopSwitcher desktopSwitcher = (DesktopSwitcher) this.source;
                TvClient owner = desktopSwitcher.owner;
                // With force, the intent targets the component stored under the key original in
                // readOriginalDesktop's JSON, with FLAG_ACTIVITY_NEW_TASK added; a missing key
                // throws JSONException. Without force, DesktopBackupManager.launcherIntent
                // supplies the intent.
                Intent intent = this.force ? new Intent("android.intent.action.MAIN").setComponent(ComponentName.unflattenFromString(desktopSwitcher.readOriginalDesktop().getString("original"))).addFlags(268435456) : DesktopBackupManager.launcherIntent(owner.context);
                if (!QuietTvUtils.launchExternal(owner.context, "desktop.switch", intent)) {
                    throw new IOException("桌面显示请求失败，请核对实际画面。");
                }
                return null;
        }
    }
}
