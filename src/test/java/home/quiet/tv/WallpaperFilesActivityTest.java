package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;

import app.ui.ThemeInfo;
import app.ui.WallpaperStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The storage browser lists local storage, opens a folder and imports the picture picked in it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperFilesActivityTest {

    @Test
    public void aPictureOnStorageIsImportedAsWallpaper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WallpaperStore.instance = null;
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "lake.png"))) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WallpaperFilesActivity activity = Robolectric.buildActivity(WallpaperFilesActivity.class).setup().get();

        click(activity, "本地存储");
        click(activity, "[文件夹] Pictures");
        click(activity, "lake.png");
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String id = shadow.getResultIntent().getStringExtra("wallpaper");
        ThemeInfo imported = WallpaperStore.getInstance(app).copyCatalog().findEntry(id);
        assertEquals(64, imported.width);
        assertTrue(WallpaperStore.getInstance(app).getWallpaperFile(id).isFile());
    }

    /** Waits for the listing to show label, then picks that row as the remote's OK key would. */
    static void click(WallpaperFilesActivity activity, String label) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ListAdapter adapter = activity.fileList.getAdapter();
            for (int row = 0; adapter != null && activity.fileList.isEnabled() && row < adapter.getCount(); row++) {
                if (label.equals(adapter.getItem(row))) {
                    activity.fileList.performItemClick(null, row, row);
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no row " + label + ": " + activity.statusText.getText());
    }
}
