package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Work of the batch icon page, picked by mode. Mode 0 runs on the page's worker: it reads the icon
 * library and the launchable apps (sorted by label, this app left out) with the home order as the
 * preferred picks, and posts them for the given load generation (DispatchTask kind 3). Mode 1 runs
 * after the grid has scrolled and focuses the tile at the given position.
 */
public final class AppListTask implements Runnable {
    public final BatchModePanel page;
    public final int value;
    public final int mode;

    public AppListTask(BatchModePanel page, int value, int mode) {
        this.page = page;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Context context = page.activity3;
                IconPackManifest library = null;
                String warning = null;
                try {
                    library = IconPackManifest.load(context);
                } catch (IOException e) {
                    warning = e.getMessage() == null ? "" : e.getMessage();
                }
                PackageManager manager = context.getPackageManager();
                ArrayList apps = new ArrayList();
                for (Map.Entry<String, ResolveInfo> entry
                        : new LauncherResolver(context).queryLauncherActivities(null).entrySet()) {
                    if (entry.getKey().equals(context.getPackageName())) continue;
                    CharSequence label = entry.getValue().loadLabel(manager);
                    apps.add(new AppEntry(entry.getKey(), label == null ? entry.getKey() : label.toString(), entry.getValue()));
                }
                Collator collator = Collator.getInstance(Locale.CHINA);
                Collections.sort(apps, (a, b) -> collator.compare(((AppEntry) a).label, ((AppEntry) b).label));
                ArrayList packages = new ChildModeStore(context, 2).loadDockPackages();
                page.mainHandler.post(new DispatchTask(page, value, library, apps, packages, warning, 3));
                return;
            }
            default: {
                if (page.destroyed) return;
                RecyclerView.ViewHolder holder = page.iconGrid.findViewHolderForAdapterPosition(value);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
            }
        }
    }
}
