/*
 * Finishes one of two background jobs, chosen by kind. With kind 1 it completes a home-preview
 * build. It drops a result whose token no longer matches the preview's generation, rebuilds when
 * the requested state key has changed, and otherwise stores and binds the snapshot. With kind 0 it
 * loads the launcher apps the child-mode panel can restrict, resolves their labels and icons and
 * sorts them. It then hands everything, plus any error message, to a StateRestorer on the UI
 * thread.
 */
package app.ui;

import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppListLoader implements Runnable {
    public final int token;
    public final long startNanos;
    public final Object owner;
    public final Object query;
    /**
     * Selects the branch in run: 1 for the preview constructor, 0 for the panel constructor;
     * owner, query and options are cast back to the types that constructor stored.
     */
    public final Object options;public final int kind;
    public AppListLoader(HomePreview homePreview, int token, HomeStateKey homeStateKey, DiagnosticSnapshot diagnosticSnapshot, long startNanos) {
        this.kind = 1;
        this.owner = homePreview;
        this.token = token;
        this.query = homeStateKey;
        this.options = diagnosticSnapshot;
        this.startNanos = startNanos;
    }
    public AppListLoader(ChildModePanel childModePanel, int token, long startNanos, String query, Map<String, ?> options) {
        this.kind = 0;
        this.owner = childModePanel;
        this.token = token;
        this.startNanos = startNanos;
        this.query = query;
        this.options = options;
    }
    @Override
    public final void run() {
        switch (kind) { default:
            HomePreview preview = (HomePreview) this.owner;
            int previewToken = this.token;
            HomeStateKey homeStateKey = (HomeStateKey) this.query;
            DiagnosticSnapshot diagnosticSnapshot = (DiagnosticSnapshot) this.options;
            long previewStartNanos = this.startNanos;
            // A ready wallpaper or a newer generation means this result is superseded; the log
            // line is written only when tryAcquireProbe returns true.
            if (preview.wallpaperReady || previewToken != preview.generation) {
                if (ProbeDiagnostics.tryAcquireProbe("preview.stale", 2_000)) DiagnosticLog2.logInfo("preview.stale", "reason=superseded");
                return;
            }
            // Cleared in both outcomes below, before either the rebuild or the bind.
            preview.pendingSpec = null;
            // If the state changed while building, the snapshot is discarded without being stored
            // and the preview is rebuilt for the current spec.
            if (!homeStateKey.equals(preview.currentSpec())) {
                preview.refreshPreview();
                return;
            }
            preview.settingsStore.storeEntry(diagnosticSnapshot, previewStartNanos);
            preview.bindModel(diagnosticSnapshot);
            return;
        case 0:
        ChildModePanel childModePanel = (ChildModePanel) this.owner;
        int panelToken = this.token;
        long panelStartNanos = this.startNanos;
        String queryText = (String) this.query;
        Map<String, String> panelOptions = (Map<String, String>) this.options;
        // Filled entry by entry; if an exception stops the loop, whatever was collected so far is
        // still posted together with the message.
        ArrayList apps = new ArrayList();
        HashMap labels = new HashMap();
        HashMap icons = new HashMap();
        String message = "";
        try {
            try {
                SharedPreferences sharedPreferences = childModePanel.getSharedPreferences("dock", 0);
                for (ResolveInfo resolveInfo : new LauncherResolver(childModePanel).queryLauncherActivities(null).values()) {
                    if (childModePanel.prefs.isRestrictableApp(resolveInfo.activityInfo.packageName)) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        String label = resolveInfo.loadLabel(childModePanel.getPackageManager()).toString();
                        // The saved app-names JSON maps package names to custom labels; an empty
                        // or missing entry keeps the system label.
                        String customName = new JSONObject(sharedPreferences.getString("app-names", "{}")).optString(packageName, "");
                        if (!customName.isEmpty()) label = customName;
                        labels.put(packageName, label);
                        icons.put(packageName, resolveInfo.loadIcon(childModePanel.getPackageManager()));
                        apps.add(resolveInfo);
                    }
                }
                Collator collator = Collator.getInstance(Locale.SIMPLIFIED_CHINESE);
                Collections.sort(apps, new app.ui.PackageLabelComparator(collator, labels));
            } catch (JSONException e) {
                // Wrapped so that the RuntimeException handler below turns an unreadable app-names
                // value into this fixed message.
                throw new IllegalStateException("应用名称设置无法读取", e);
            }
        } catch (RuntimeException error) {
            // Any runtime failure becomes the message, and a failure without its own message gets
            // a fixed fallback.
            message = error.getMessage() == null ? "应用列表读取失败，请重新进入" : error.getMessage();
        }
        childModePanel.activity.runOnUiThread(new StateRestorer(childModePanel, panelToken, apps, labels, icons, message, panelStartNanos, queryText, panelOptions));
        return;
        } }
}
