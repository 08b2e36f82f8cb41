/*
 * Runs one of four deferred actions picked by kind, casting three untyped slots to the types that
 * action needs. Kind 0 removes a view from a ViewGroup overlay and then runs a follow-up task.
 * Kind 1 imports a chosen wallpaper file or content URI and hands the result or an error message
 * to UiUpdateTask through runOnUiThread. Kind 2 closes a popup and applies a region choice to a
 * RegionPicker, and any other kind forwards to LocationFinder. Callers must pass objects that
 * match the chosen kind, or the casts throw ClassCastException.
 */
package app.ui;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.action.ActionWrapper;

import home.quiet.tv.WallpaperFilesActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DispatchTask2 implements Runnable {
    /**
     * Selects the branch in run: 0, 1 and 2 are explicit, and any other value takes the
     * location-callback branch.
     */
    public final int kind;
    /**
     * Untyped slots whose meaning depends on kind; each branch casts them to the types it expects.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public DispatchTask2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ViewGroup dispatchReceiver = (ViewGroup) first;
                View view2 = (View) second;
                ClearFieldTask task = (ClearFieldTask) third;
                // The overlay view is removed before task runs, so the follow-up task runs with
                // the overlay already cleared.
                dispatchReceiver.getOverlay().remove(view2);
                task.run();
                break;
            }
            case 1: {
                WallpaperFilesActivity activity = (WallpaperFilesActivity) first;
                File file = (File) second;
                Uri uri = (Uri) third;
                try {
                    // For a File, the name and size come from the file and type stays null. For a
                    // content URI, the resolver supplies the MIME type, the name defaults to
                    // "wallpaper" and the size to -1 until the query below can fill them.
                    String name = file == null ? "wallpaper" : file.getName();
                    String type = file == null ? activity.getContentResolver().getType(uri) : null;
                    long size = file == null ? -1 : file.length();
                    if (file == null) {
                        // Only display name and size are requested. A null cursor, an empty
                        // result, a missing column or a null value leaves the defaults in place,
                        // so the size can stay -1.
                        try (Cursor cursor = activity.getContentResolver().query(
                                uri,
                                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                                null, null, null
                        )) {
                            if (cursor != null && cursor.moveToFirst()) {
                                int name2 = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                int size2 = cursor.getColumnIndex(OpenableColumns.SIZE);
                                if (name2 >= 0 && !cursor.isNull(name2)) {
                                    name = cursor.getString(name2);
                                }
                                if (size2 >= 0 && !cursor.isNull(size2)) {
                                    size = cursor.getLong(size2);
                                }
                            }
                        }
                    }
                    ThemeInfo result;
                    // The stream comes from the URI or the file and is closed by
                    // try-with-resources whether the import commits or throws.
                    try (InputStream input = file == null
                            ? activity.getContentResolver().openInputStream(uri)
                            : new FileInputStream(file)) {
                        // openInputStream can return null, so null is turned into an IOException
                        // with its own message for the failure path.
                        if (input == null) throw new IOException("文件不可读取");
                        // Video detection uses the name and, for URIs, the resolver MIME type, and
                        // the result is also passed to the importer. Videos skip the size check
                        // below, and an unknown size of -1 always passes it.
                        boolean video = ComponentChecker.isVideo(name, type);
                        // Files that are not videos are limited to 60 MiB
                        if (!video && size > 62914560L) throw new IOException("文件超过大小限制");
                        // The same limiter instance is given to both importStream and
                        // commitImport.
                        TaskRouter limiter = new TaskRouter(14, activity);
                        MediaDraft import2 = MediaImporter.importStream(
                                activity, input, size, name, video, limiter,
                                "source=selected_file"
                        );
                        // discard runs in finally, so it is called whether commitImport returns or
                        // throws, and before the stream is closed.
                        try {
                            result = import2.commitImport(name, limiter);
                        } finally {
                            import2.discard();
                        }
                    }
                    // Reached only when the commit returned; the ThemeInfo goes to UiUpdateTask
                    // kind 0.
                    activity.runOnUiThread(new UiUpdateTask(activity, result, 0));
                } catch (IOException | RuntimeException | OutOfMemoryError e) {
                    // Catches failures from every step above, including the size limit and an
                    // unreadable stream; only the exception's class name is logged.
                    DiagnosticLog2.logInfo(
                            "wallpaper.import.failed",
                            "source=selected_file type=" + e.getClass().getSimpleName()
                    );
                    // An IOException's own message is shown. Other failures, or an IOException
                    // with no message, get the generic text, and either is sent to UiUpdateTask
                    // kind 1.
                    String msg = e instanceof IOException && e.getMessage() != null
                            ? e.getMessage() : "请检查文件格式、存储空间及读取授权。";
                    activity.runOnUiThread(new UiUpdateTask(activity, msg, 1));
                }
                break;
            }
            case 2:
                ((PopupWindow) first).dismiss();
                IndexedRef ref = (IndexedRef) second;
                GeoResult selected = (GeoResult) third;
                // ref.index picks which level is filled: 2 sets city and district together, 3
                // delegates to selectRegion, and any other value sets the province.
                switch (ref.index) {
                    case 2:
                        RegionPicker pickerModalB = ref.owner;
                        // City and district both take the same result, then focus moves to the
                        // district view.
                        pickerModalB.selectedCity = selected;
                        pickerModalB.selectedDistrict = selected;
                        pickerModalB.updateLabels();
                        pickerModalB.districtView.requestFocus();
                        break;
                    case 3:
                        ref.owner.selectRegion(selected);
                        break;
                    default:
                        RegionPicker pickerModalA = ref.owner;
                        pickerModalA.selectedProvince = selected;
                        // Clearing city and district stops a new province from keeping choices
                        // made under the previous one; focus then moves to the city view.
                        pickerModalA.selectedCity = null;
                        pickerModalA.selectedDistrict = null;
                        pickerModalA.updateLabels();
                        pickerModalA.cityView.requestFocus();
                        break;
                }
                break;
            default:
                LocationFinder task = (LocationFinder) first;
                final LocationUpdateListener callback = (LocationUpdateListener) second;
                final ActionWrapper response = (ActionWrapper) third;
                // The third argument is always passed as null here.
                task.onLocationReceived(callback, response, null);
                break;
        }
    }
}
