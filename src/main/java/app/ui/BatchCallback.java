package app.ui;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone icon library's job for one app (TvClient.handleRequest): "apply" renders the chosen
 * library icon in the requested shape and form into a new cover file and records it as the app's
 * library cover; "restore" removes the app's cover so the default icon shows again. Both act only
 * while the app's cover is still the one the phone saw (baseline), then tell the page to reload.
 */
public final class BatchCallback implements AdbCommand {
    public final TvClient owner;
    public final String packageName;
    public final boolean remove;
    public final JSONObject request;
    public final CoverStore covers;
    public final IconSet icon;
    public final String baseline;
    public final IconPackManifest catalog;

    public BatchCallback(TvClient owner, String packageName, boolean remove, JSONObject request,
            CoverStore covers, IconSet icon, String baseline, IconPackManifest catalog) {
        this.owner = owner;
        this.packageName = packageName;
        this.remove = remove;
        this.request = request;
        this.covers = covers;
        this.icon = icon;
        this.baseline = baseline;
        this.catalog = catalog;
    }

    @Override
    public JSONObject execute2(PhoneTask task) throws IOException, JSONException {
        task.checkNotInterrupted();
        task.updateProgress(remove ? "正在恢复默认图标" : "正在替换图标", -1);
        if (remove) {
            synchronized (covers) {
                if (!baseline.equals(covers.getCoverName(packageName))) throw new SettingsChangedException();
                task.checkNotInterrupted();
                covers.removeCover(packageName);
            }
        } else {
            String shape = request.optString("shape");
            String form = request.optString("form");
            File file = covers.newCoverFile();
            boolean recorded = false;
            try {
                QuietTvUtils.saveIcon(owner.context, icon, shape, form, file, true,
                        new DownloadHandle(new ExportCallback(task, 5)));
                task.checkNotInterrupted();
                // updateLibraryCover refuses the file when the cover changed since the phone read it.
                covers.updateLibraryCover(packageName, file,
                        QuietTvUtils.libraryCover(icon, shape, form, catalog.revision), baseline);
                recorded = true;
            } finally {
                if (!recorded) covers.removeIfOrphan(file);
            }
        }
        ComponentChecker.clearIconCache(owner.context, packageName);
        ((ActionRunnable9) owner.handler).run();
        task.updateProgress(remove ? "已恢复默认图标" : "图标已替换", 100);
        return new JSONObject().put("package", packageName).put("coverKey", covers.getCoverName(packageName));
    }
}
