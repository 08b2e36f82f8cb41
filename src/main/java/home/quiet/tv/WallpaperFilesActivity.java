/*
 * Lets the user choose an image or video either by browsing readable directories or through the
 * system document picker. Directory scans and imports are queued on one single-thread worker, so
 * they run one at a time in submission order. Each scan hands its generation number to its task,
 * and onDestroy raises the counter and shuts the worker down. onCreate builds the layout, then
 * either starts a root scan or leaves it to the permission result, which rescans in every case. A
 * cancelled picker falls back to browsing.
 */
package home.quiet.tv;

import app.ui.DeferredAction2;
import app.ui.DispatchTask2;
import app.ui.KeyTracker;
import app.ui.MultiCallback;
import app.ui.RunOnBackCallback;
import app.ui.SilentButton;
import app.ui.SilentListView;
import app.ui.StorageFiles;
import app.ui.TaskRunnable4;
import app.ui.WallpaperFilesClickListener;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WallpaperFilesActivity extends ComponentActivity {
    private static final int REQUEST_IMPORT = 1;
    private static final int REQUEST_STORAGE = 2;
    public static final int INITIAL_GENERATION;
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public File startDirectory;
    public File currentDirectory;
    public LinearLayout rootLayout;
    public TextView statusText;
    public SilentListView fileList;
    public SilentButton systemPickButton;
    /**
     * Raised by each scan and by onDestroy; the value current when a scan is queued goes to that
     * scan's task.
     */
    public int scanGeneration;
    /**
     * While set, importUri ignores further calls.
     */
    public boolean importing;
    /**
     * Volatile so that a write from finish or onDestroy on the main thread is visible to other
     * threads such as the worker.
     */
    public volatile boolean destroyed;

    static {
        INITIAL_GENERATION = 0;
    }

    // Lets the key callback fall through to the default dispatch.
    public static boolean dispatchKeyEventToSuper(WallpaperFilesActivity activity, KeyEvent event) {
        return activity.superDispatchKeyEvent(event);
    }

    /**
     * Adds the candidate only if it is a readable directory whose canonical path is not already
     * listed, so two paths that resolve to the same folder count once. An IOException while
     * resolving any path silently drops the candidate.
     */
    public static void addUniqueDirectory(ArrayList<File> directories, File candidate) {
        if (!candidate.isDirectory() || !candidate.canRead()) return;
        try {
            for (File current : directories) if (current.getCanonicalFile().equals(candidate.getCanonicalFile())) return;
            directories.add(candidate);
        } catch (IOException ignored) {
        }
    }

    @Override public final boolean dispatchKeyEvent(KeyEvent event) {
        return KeyTracker.dispatch(getWindow().getDecorView(), event,
                new MultiCallback(this, event, 5));
    }

    /**
     * Marks the activity as destroyed as soon as it finishes, before onDestroy runs.
     */
    @Override public final void finish() { destroyed = true; super.finish(); }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this,
                new RunOnBackCallback(new DeferredAction2(21, this), this));
        // Sticky immersive mode hides the status and navigation bars while keeping the layout
        // stable when they reappear.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        rootLayout = new LinearLayout(this); rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setPadding(32, 24, 32, 24); rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout);
        SilentButton back = new SilentButton(this); back.setText("取消");
        back.setOnClickListener(new WallpaperFilesClickListener(this, 1)); rootLayout.addView(back);
        statusText = new TextView(this); statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(20); statusText.setPadding(0, 16, 0, 16); rootLayout.addView(statusText);
        fileList = new SilentListView(this);
        // Zero height with weight 1 gives the list all the vertical space left between the status
        // text and the bottom button.
        rootLayout.addView(fileList, new LinearLayout.LayoutParams(-1, 0, 1));
        systemPickButton = new SilentButton(this); systemPickButton.setText("系统选择文件");
        systemPickButton.setOnClickListener(new WallpaperFilesClickListener(this, 2));
        rootLayout.addView(systemPickButton);
        // When the permission helper returns true, the scan waits for onRequestPermissionsResult;
        // otherwise the root listing starts immediately.
        if (StorageFiles.requestStoragePermissions(this, REQUEST_STORAGE, false)) return;
        scanDirectory(null);
    }

    @Override public final void onDestroy() {
        destroyed = true; scanGeneration++; worker.shutdownNow(); super.onDestroy();
    }

    public final void scanDirectory(File directory) {
        currentDirectory = directory;
        // The counter is incremented before it is read, so the first scan gets generation 1 and
        // each later scan gets a higher number than any task already queued.
        final int generation = ++scanGeneration;
        statusText.setText("正在读取目录…"); fileList.setEnabled(false);
        worker.execute(new TaskRunnable4(this, directory, generation, 9));
    }
    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE) {
            // The root is rescanned whether or not access was granted; on a denied or empty
            // result, the message below then replaces the loading text that scanDirectory has just
            // set.
            scanDirectory(null);
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                statusText.setText("未获得完整读取授权，可使用系统选择文件或局域网上传。");
            }
        }
    }

    public final void openFilePicker() {
        // ACTION_OPEN_DOCUMENT is tried before ACTION_GET_CONTENT; the first that starts returns
        // at once, and the unavailable message appears only if both throw.
        for (String action : new String[] {Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT}) {
            Intent picker = new Intent(action).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // The generic type is narrowed to images and videos through EXTRA_MIME_TYPES.
            picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
            try {
                startActivityForResult(picker, REQUEST_IMPORT);
                statusText.setText("请选择本地或 U 盘中的图片、视频"); return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        statusText.setText("系统文件选择器不可用，请在下方选择本地存储或 U 盘。");
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMPORT) return;
        // A picked uri is imported with no preferred directory; a cancel or empty result goes back
        // to browsing, asking for storage permission first when the helper needs to.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) importUri(data.getData(), null);
        else if (!StorageFiles.requestStoragePermissions(this, REQUEST_STORAGE, false)) scanDirectory(null);
    }

    public final void importUri(final Uri uri, final File preferredDirectory) {
        // Re-entry guard: a second import request while one is running is ignored.
        if (importing) return;
        importing = true; fileList.setEnabled(false);
        statusText.setText("正在导入，完成后可拔出 U 盘…");
        worker.execute(new DispatchTask2(this, preferredDirectory, uri, 1));
    }

    private boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
