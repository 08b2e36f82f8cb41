/*
 * Static helpers that turn storage locations into FileEntry values. They work out which media read
 * permissions still need requesting. They resolve a picked Uri either to a readable file inside a
 * known storage root or to a content entry read from the ContentResolver. They also list readable
 * directory children and storage roots, with duplicates removed by canonical path, and format byte
 * counts for display.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import app.maintenance.FileComparator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public abstract class StorageFiles {
    /**
     * Directories get size -1, which formatSize shows as the unknown-size label.
     */
    public static FileEntry toEntry(File file){
        return new FileEntry(file.getName(), file.isDirectory() ? -1L : file.length(), file.isDirectory(), Uri.fromFile(file), file);
    }

    public static String[] getMissingPermissions(Context context){
        // Before API 23 permissions are granted at install time, and partial media access on API
        // 34+ is treated as enough, so in both cases nothing is reported missing.
        if (Build.VERSION.SDK_INT < 23 || hasPartialMediaAccess(context)) {
            return new String[0];
        }
        String[] permissions = Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        ArrayList missing = new ArrayList();
        for (String permission : permissions) {
            // 0 is PackageManager.PERMISSION_GRANTED, so any other result marks the permission
            // missing.
            if (context.checkSelfPermission(permission) != 0) {
                missing.add(permission);
            }
        }
        // On API 34+ the user-selected media permission joins any request; for example, missing
        // images and video gives three permissions.
        if (Build.VERSION.SDK_INT >= 34 && !missing.isEmpty()) {
            missing.add("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        }
        return (String[]) missing.toArray(new String[0]);
    }

    public static boolean hasPartialMediaAccess(Context context){
        // Partial access means user-selected access is granted while images or video is still
        // denied.
        return Build.VERSION.SDK_INT >= 34 && context.checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == 0 && (context.checkSelfPermission("android.permission.READ_MEDIA_IMAGES") != 0 || context.checkSelfPermission("android.permission.READ_MEDIA_VIDEO") != 0);
    }

    /**
     * With upgradePartial set and only partial access held, asks for all three media permissions to upgrade to
     * full access. Returns true only when a request was actually sent under requestCode.
     */
    public static boolean requestStoragePermissions(Activity activity, int requestCode, boolean upgradePartial){
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        String[] missingPermissions = (upgradePartial && hasPartialMediaAccess(activity)) ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"} : getMissingPermissions(activity);
        // When nothing is missing, no dialog is shown and the result is false.
        if (missingPermissions.length == 0) {
            return false;
        }
        activity.requestPermissions(missingPermissions, requestCode);
        return true;
    }

    public static FileEntry resolveFile(Context context, Uri uri) throws IOException {
        String displayName;
        long size;
        // A file Uri is accepted only when its canonical path lies strictly inside a primary or
        // removable root and names a readable regular file. The separator suffix keeps a root such
        // as /storage/usb from matching /storage/usb2/x. Any other file Uri falls through and, not
        // being content, is rejected.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            String canonicalPath = file.getCanonicalPath();
            ArrayList roots = new ArrayList(listStorageRoots(context, false));
            roots.addAll(listStorageRoots(context, true));
            Iterator it = roots.iterator();
            while (it.hasNext()) {
                if (canonicalPath.startsWith(((FileEntry) it.next()).file.getCanonicalPath() + File.separator) && file.isFile() && file.canRead()) {
                    return toEntry(file);
                }
            }
        }
        if (!"content".equals(uri.getScheme())) {
            throw new IOException("\u6587\u4ef6\u9009\u62e9\u5668\u672a\u63d0\u4f9b\u53ef\u8bfb\u53d6\u7684\u6587\u4ef6\u6388\u6743");
        }
        try {
            // Only display name and size are requested; a missing row gives a null name, and a
            // null size column leaves size at -1.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
            size = -1L;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        displayName = cursor.getString(0);
                        if (!cursor.isNull(1)) {
                            size = cursor.getLong(1);
                        }
                    } else {
                        displayName = null;
                    }
                } catch (Throwable th) {
                    try {
                        cursor.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                cursor.close();
            } else {
                displayName = null;
            }
        } catch (RuntimeException e) {
            throw new IOException("\u6587\u4ef6\u4fe1\u606f\u65e0\u6cd5\u8bfb\u53d6", e);
        }
        // Content entries have no backing File, and the name goes through sanitizeFileName even
        // when it is null.
        return new FileEntry(AppHelpers.sanitizeFileName(displayName), size, false, uri, null);
    }

    public static void addUniqueRoot(ArrayList roots, File file){
        // Candidates that are unreadable or not directories are skipped silently.
        if (file.isDirectory() && file.canRead()) {
            // An IOException from canonicalization drops only this candidate, not the whole
            // listing.
            try {
                Iterator it = roots.iterator();
                while (it.hasNext()) {
                    // Comparing canonical files makes the same volume, reached through two paths,
                    // count once. For example, a StorageVolume directory already found under
                    // /storage is not added again.
                    if (((FileEntry) it.next()).file.getCanonicalFile().equals(file.getCanonicalFile())) {
                        return;
                    }
                }
                roots.add(toEntry(file));
            } catch (IOException unused) {
            }
        }
    }

    /**
     * Thresholds are powers of 1024, shown with one decimal in the root locale. 1536 gives 1.5 KB,
     * and 1048575 stays in the KB branch and prints 1024.0 KB.
     */
    public static String formatSize(long bytes){
        if (bytes < 0) {
            return "\u5927\u5c0f\u672a\u77e5";
        }
        if (bytes >= 1048576) {
            return String.format(Locale.ROOT, "%.1f MB", new Object[]{Float.valueOf(((float) bytes) / 1048576.0f)});
        }
        if (bytes >= 1024) {
            return String.format(Locale.ROOT, "%.1f KB", new Object[]{Float.valueOf(((float) bytes) / 1024.0f)});
        }
        return bytes + " B";
    }

    public static String getWindowSize(Activity activity){
        // The bounds are the current window's size in pixels, passed to DeviceRules for
        // formatting.
        Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        return DeviceRules.formatSize(bounds.width(), bounds.height());
    }

    public static ArrayList listEntries(File file) throws IOException {
        File[] files = file.listFiles();
        // listFiles returns null when the path is not a readable directory, and that case is
        // reported as an IOException.
        if (files == null) {
            throw new IOException("\u76ee\u5f55\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u68c0\u67e5\u6743\u9650\u6216 U \u76d8\u662f\u5426\u4ecd\u5df2\u8fde\u63a5");
        }
        ArrayList entries = new ArrayList();
        String dirPrefix = file.getCanonicalPath() + File.separator;
        for (File child : files) {
            // Skip entries whose real path leaves the listed directory.
            if (!child.isHidden() && child.canRead() && child.getCanonicalPath().startsWith(dirPrefix)) {
                entries.add(toEntry(child));
            }
        }
        Collections.sort(entries, new FileComparator(12));
        return entries;
    }

    /**
     * removable false lists primary storage. removable true lists every /storage child except emulated and self,
     * plus /mnt/usb_storage. On API 30+ it also adds volumes whose primary flag differs from removable.
     */
    public static ArrayList listStorageRoots(Context context, boolean removable){
        ArrayList roots = new ArrayList();
        if (!removable) {
            // The primary root is the shared external storage directory.
            addUniqueRoot(roots, Environment.getExternalStorageDirectory());
        } else {
            File[] files = new File("/storage").listFiles();
            if (files != null) {
                for (File file : files) {
                    // emulated holds primary storage and self points at the caller's own view, so
                    // both are left out of the removable list.
                    if (!file.getName().equals("emulated") && !file.getName().equals("self")) {
                        addUniqueRoot(roots, file);
                    }
                }
            }
            addUniqueRoot(roots, new File("/mnt/usb_storage"));
        }
        if (Build.VERSION.SDK_INT >= 30) {
            // With removable false this adds the primary volume, and with removable true every
            // other volume; addUniqueRoot drops any volume already found above.
            StorageManager storageManager = (StorageManager) context.getSystemService("storage");
            if (storageManager != null) {
                for (StorageVolume storageVolume : storageManager.getStorageVolumes()) {
                    if (storageVolume.isPrimary() != removable) {
                        File directory = storageVolume.getDirectory();
                        if (directory != null) {
                            addUniqueRoot(roots, directory);
                        }
                    }
                }
            }
        }
        return roots;
    }
}
