package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.DesktopSettingsActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Wallpaper uploads: an image sent from the phone through the desktop background's "upload
 * wallpaper" session is saved in the library at its decoded size; on a TV with no document picker,
 * "Choose file" browses external storage and the picked image is saved; a cancelled or unusable
 * import leaves no partial file in the wallpaper store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaImporterTest {
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int uploadFiles(Context context) {
        File[] files = WallpaperStore.getInstance(context).storageDir.listFiles();
        int count = 0;
        if (files != null) for (File f : files) if (f.getName().startsWith("upload-")) count++;
        return count;
    }

    /** Page 7: "Choose wallpaper" opens the library; its "upload wallpaper" button opens the import. */
    static MediaImportDialog openUpload(Context context) {
        AppManagementActivity activity = Robolectric.buildActivity(DesktopSettingsActivity.class,
                new Intent(context, DesktopSettingsActivity.class).putExtra("management-page", 7)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DesktopSettings page = (DesktopSettings) activity.activePanel;
        page.rootLayout.findViewWithTag("wall-picker").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> buttons = new ArrayList<>();
        page.wallpaperSettings.backgroundView.container.findViewsWithText(buttons, "上传壁纸", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return page.mediaImporter;
    }

    @Test
    public void wallpaperUploadedFromThePhoneIsSavedInTheLibrary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhoneHttp.joinLan(context);
        MediaImportDialog importer = openUpload(context);
        if (importer.session == null) {
            importer.dialog.dialog.getWindow().getDecorView().findViewWithTag("import-restart").performClick();
        }
        PhoneHttp.idleUntil(() -> importer.session != null);
        UploadServer server = importer.session;
        String base = server.getOrigin();
        String path = new JSONObject(PhoneHttp.post(base + "/connect", server.connectionCode).text()).getString("path");
        Map<String, String> headers = new HashMap<>();
        headers.put("x-wallpaper-kind", "image");
        headers.put("x-wallpaper-name", "lake.png");
        headers.put("x-wallpaper-request", "0123456789abcdef0123456789abcdef");
        byte[] data = png(40, 30);
        PhoneHttp sent = PhoneHttp.whileIdling(() -> PhoneHttp.call("POST", base + path + "upload", headers, data));
        assertEquals(sent.text(), 201, sent.code);
        JSONObject saved = new JSONObject(sent.text());
        assertEquals(40, saved.getInt("width"));
        assertEquals(30, saved.getInt("height"));
        String id = saved.getString("id");
        assertTrue(id, id.matches("user-[a-f0-9-]{36}"));
        PhoneHttp.idleUntil(() -> importer.savedIds.contains(id));
        assertTrue(importer.savedIds.contains(id));
        assertTrue(WallpaperStore.getInstance(context).copyCatalog().toJson().toString().contains(id));
    }

    @Test
    public void chooseFileWithoutADocumentPickerBrowsesStorageAndSavesThePickedImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The TV resolves no OPEN_DOCUMENT or GET_CONTENT activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Media access was allowed before, so no permission prompt comes up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO");
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        Files.write(new File(pictures, "lake.png").toPath(), png(40, 30));
        Files.write(new File(pictures, "hill.png").toPath(), png(20, 10));
        MediaImportDialog importer = openUpload(context);
        View dialog = importer.dialog.dialog.getWindow().getDecorView();
        dialog.findViewWithTag("import-source-local").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewWithTag("import-file").performClick();
        for (String tag : new String[] {Environment.getExternalStorageDirectory().getName(), "Pictures", "lake.png"}) {
            PhoneHttp.idleUntil(() -> dialog.findViewWithTag("import-entry-" + tag) != null);
            dialog.findViewWithTag("import-entry-" + tag).performClick();
        }
        PhoneHttp.idleUntil(() -> importer.selectedMedia != null);
        dialog.findViewWithTag("import-save").performClick();
        PhoneHttp.idleUntil(() -> !importer.selectedId.isEmpty());
        ThemeInfo saved = WallpaperStore.getInstance(context).copyCatalog().findEntry(importer.selectedId);
        assertEquals("lake", saved.fallbackName);
        assertEquals(40, saved.width);
    }

    @Test
    public void aCancelledOrUnusableImportLeavesNoFile() {
        Context context = RuntimeEnvironment.getApplication();
        int before = uploadFiles(context);
        byte[] data = png(8, 8);
        try {
            MediaImporter.importStream(context, new ByteArrayInputStream(data), data.length, "a.png", false,
                    () -> false, "source=desktop_file");
            fail("a cancelled import produced a draft");
        } catch (IOException expected) {
        }
        byte[] text = "not an image".getBytes();
        try {
            MediaImporter.importStream(context, new ByteArrayInputStream(text), text.length, "a.png", false,
                    () -> true, "source=desktop_file");
            fail("text was taken for an image");
        } catch (IOException expected) {
        }
        assertEquals(before, uploadFiles(context));
    }

    @Test
    public void anImageOver60MiBIsRefusedWhenVideosAreAllowed() {
        Context context = RuntimeEnvironment.getApplication();
        byte[] data = Arrays.copyOf(png(8, 8), 62914561);
        try {
            MediaImporter.importStream(context, new ByteArrayInputStream(data), data.length, "big.png", true,
                    () -> true, "source=desktop_file");
            fail("an image over 60 MiB was stored");
        } catch (IOException expected) {
        }
    }
}
