package app.ui;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import home.quiet.tv.WallpaperFilesActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * When a directory is shown, row 0 is the "up" entry. In the root list (directory null), rows map
 * straight to entries.
 */
public final class FileItemClickListener implements AdapterView.OnItemClickListener {
    public final WallpaperFilesActivity activity;
    public final File directory;
    public final ArrayList entries;

    public FileItemClickListener(WallpaperFilesActivity activity, File directory, ArrayList entries) {
        this.activity = activity;
        this.directory = directory;
        this.entries = entries;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        WallpaperFilesActivity activity = this.activity;
        // Clicks are ignored while an import runs.
        if (activity.importing) {
            return;
        }
        File directory = this.directory;
        if (directory != null && position == 0) {
            // Going up from the start directory returns to the root list (null), not its parent.
            activity.scanDirectory(directory.equals(activity.startDirectory) ? null : directory.getParentFile());
            return;
        }
        // Example: with a directory shown, position 3 maps to entries index 2.
        int index = position - (directory == null ? 0 : 1);
        File file = (File) entries.get(index);
        if (file.isDirectory()) {
            if (directory == null) {
                // A directory picked from the root list becomes the point where "up" returns to
                // the root.
                activity.startDirectory = file;
            }
            activity.scanDirectory(file);
        } else {
            activity.importUri(Uri.fromFile(file), file);
        }
    }
}
