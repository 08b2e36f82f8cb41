package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A phone upload or a picked file becomes a wallpaper draft (MediaImportDialog.receiveUpload,
 * TaskRunnable kind 15): an image keeps its decoded size; a cancelled or unusable import leaves no
 * partial file in the wallpaper store.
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

    @Test
    public void anUploadedImageBecomesADraftOfItsSize() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        byte[] data = png(40, 30);
        MediaDraft draft = MediaImporter.importStream(context, new ByteArrayInputStream(data), data.length,
                "photo.png", false, () -> true, "source=desktop_phone");
        assertEquals(40, draft.width);
        assertEquals(30, draft.height);
        assertNull(draft.mime);
        assertEquals(data.length, draft.findFile().length());
        assertTrue(((String) draft.draftId).matches("user-[a-f0-9-]{36}"));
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
}
