package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A downloaded update under files/updates is handed to the installer as a content URI of
 * UpdateFileProvider that names the same file; a file outside the shared folders gets no URI.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFileProviderTest {
    @Test
    public void updateApkIsSharedAsContentUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(UpdateFileProvider.class);
        File apk = new File(context.getFilesDir(), "updates/quiet tv.apk");
        apk.getParentFile().mkdirs();
        byte[] bytes = {0x50, 0x4b, 3, 4, 42};
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }

        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", apk);
        assertEquals("content://home.quiet.tv.updates/updates/quiet%20tv.apk", uri.toString());
        // The URI maps back to the same file: its name and size, and the installer's MIME type.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("quiet tv.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", context.getContentResolver().getType(uri));

        try {
            FileProvider.getUriForFile(context, "home.quiet.tv.updates", new File(context.getFilesDir(), "settings.json"));
            fail("a file outside the shared folders must not get a URI");
        } catch (IllegalArgumentException expected) {
        }
    }
}
