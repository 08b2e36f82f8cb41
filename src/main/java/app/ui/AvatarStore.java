/*
 * Stores avatar images in one directory. writeAvatarPng checks an input JPEG, PNG or WebP, crops
 * its centred square, applies EXIF orientation and writes a 512x512 PNG, typically to a file from
 * createFile, whose names isValidFileName accepts. Cached copies named by their SHA-256 hash are
 * checked by findCached against an expected size and hash, and trimCache prunes them once the
 * listed files pass 32 MiB. decodeSampled loads only 512x512 files, downsampled toward a display
 * size.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import app.io.CachedAvatarInfo;
import app.maintenance.Comparators;

public final class AvatarStore {
    /**
     * Every stored avatar is 512 pixels square, inputs above 2 MiB (2,097,152 bytes) are refused,
     * and trimCache deletes until the listed files total at most 32 MiB.
     */
    private static final int OUTPUT_SIZE = 512, MAX_AVATAR_BYTES = 2 * 1024 * 1024, CACHE_LIMIT_BYTES = 32 * 1024 * 1024;
    public final File directory;
    public AvatarStore(File directory) { this.directory = directory; }
    /**
     * Resolves to the greeting-avatars subfolder of the app's private files directory; the folder
     * itself is only created later, by createFile.
     */
    public AvatarStore(Context context) { directory = new File(context.getFilesDir(), "greeting-avatars"); }
    public File createFile() throws IOException {
        // Creates the folder on first use; if it is still missing after mkdirs returns false, the
        // caller gets an IOException instead of a path it cannot write.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法保存头像，请检查电视存储空间 / Avatar storage unavailable");
        // UUID.toString yields 36 lowercase hex digits and hyphens, so the name matches the
        // pattern isValidFileName checks; the file is not created here.
        return new File(directory, "avatar-" + UUID.randomUUID() + ".png");
    }
    // Center-crops the image, applies its EXIF orientation and stores it as a 512x512 PNG.
    public static void writeAvatarPng(File input, File output) throws IOException {
        // File.length returns 0 for a missing file, so missing, empty and oversize inputs are all
        // rejected before any decoding.
        if (input.length() <= 0 || input.length() > MAX_AVATAR_BYTES) throw new IOException("头像不能超过 2 MB / Maximum avatar size: 2 MB");
        BitmapRegionDecoder regionDecoder; Bitmap region = null, oriented = null, square = null;
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        // Decodes only the header, filling outWidth, outHeight and outMimeType without allocating
        // pixels; if decoding fails the sizes are not positive and the check below rejects the
        // file.
        BitmapFactory.decodeFile(input.getPath(), bounds);
        int width = bounds.outWidth, height = bounds.outHeight;
        // Caps each side at 16384 and the area at 40 million pixels, so a 10000x5000 image (50
        // million) fails even though both sides fit.
        if (width <= 0 || height <= 0 || ((long) width * height) > 40_000_000 || width > 16384 || height > 16384
                || (!"image/jpeg".equals(bounds.outMimeType) && !"image/png".equals(bounds.outMimeType) && !"image/webp".equals(bounds.outMimeType)))
            throw new IOException("请选择有效的 JPG、PNG 或静态 WebP 图片 / Invalid image");
        AppHelpers.rejectAnimatedImage(input, bounds.outMimeType);
        int edge = Math.min(width, height);
        // Centred square with side min(width, height): a 3000x2000 image gives edge 2000 and crop
        // (500, 0, 2500, 2000).
        Rect crop = new Rect((width - edge) / 2, (height - edge) / 2, (width + edge) / 2, (height + edge) / 2);
        bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1;
        while ((edge / (bounds.inSampleSize * 2)) >= OUTPUT_SIZE) bounds.inSampleSize *= 2;
        regionDecoder = BitmapRegionDecoder.newInstance(input.getPath(), false);
        if (regionDecoder == null) throw new IOException("无法读取头像 / Cannot decode avatar");
        try {
            region = regionDecoder.decodeRegion(crop, bounds); if (region == null) throw new IOException("无法读取头像 / Cannot decode avatar");
            ExifInterface exif = new ExifInterface(input); Matrix transform = new Matrix();
            // postScale then postRotate applies the flip before the rotation when exif.isFlipped() is
            // true.
            if (exif.isFlipped()) transform.postScale(-1, 1); transform.postRotate(exif.getRotationDegrees());
            // EXIF rotations are multiples of 90 degrees, so the square crop stays square.
            // createBitmap can return region itself for an identity matrix, which is why the
            // finally block compares the two.
            oriented = Bitmap.createBitmap(region, 0, 0, region.getWidth(), region.getHeight(), transform, true);
            square = Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888);
            // Scales the oriented square into the full 512x512 target with bitmap filtering,
            // shrinking or enlarging depending on the sampled size.
            new Canvas(square).drawBitmap(oriented, null, new Rect(0, 0, OUTPUT_SIZE, OUTPUT_SIZE), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            try (FileOutputStream stream = new FileOutputStream(output)) {
                // PNG is lossless, so the quality value 100 has no effect; a false result means no
                // usable image was written.
                if (!square.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException("Unable to encode avatar");
                // Forces the bytes to storage before the stream closes, so the file is complete
                // once this method returns.
                stream.getFD().sync();
            }
        } finally {
            regionDecoder.recycle();
            if (square != null) square.recycle();
            // Skips oriented when it is the same object as region, so one bitmap is never recycled
            // twice.
            if (oriented != null && oriented != region) oriented.recycle();
            if (region != null) region.recycle();
        }
    }
    /**
     * Accepts the names createFile produces: avatar-, 36 characters of lowercase hex or hyphens,
     * then .png; null gives false.
     */
    public static boolean isValidFileName(String name) { return name != null && name.matches("avatar-[a-f0-9-]{36}\\.png"); }
    // Returns the cached file only when its size and SHA-256 hash match the expected values.
    public synchronized File findCached(CachedAvatarInfo avatar) throws IOException {
        File file = new File(directory, avatar.hash + ".png");
        // Checks cheapest first and rereads the whole file for SHA-256 only when the length
        // matches; the comparison is exact, so avatar.hash must use the same hex form that sha256
        // returns.
        if (file.isFile() && file.length() == avatar.size && sha256(file).equals(avatar.hash)) {
            // Refreshes the modification time on each hit; the result of setLastModified is
            // ignored.
            file.setLastModified(System.currentTimeMillis());
            return file;
        }
        return null;
    }
    public static Bitmap decodeSampled(File source, int targetSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        // Only files exactly 512x512, the size writeAvatarPng produces, are decoded; anything
        // else, including an unreadable file, gives null.
        if (bounds.outWidth != OUTPUT_SIZE || bounds.outHeight != OUTPUT_SIZE) return null;
        bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1;
        while ((OUTPUT_SIZE / (bounds.inSampleSize * 2)) >= Math.max(32, targetSize)) bounds.inSampleSize *= 2;
        return BitmapFactory.decodeFile(source.getPath(), bounds);
    }
    public static String sha256(File source) throws IOException {
        try (InputStream input = new FileInputStream(source)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            return UpdateDownloader.toHex(digest.digest());
        } catch (GeneralSecurityException failure) { throw new IOException(failure); }
    }
    // Deletes cached files in comparator order until the cache fits the size limit, keeping the preserved file.
    public void trimCache(File preserved) {
        // listFiles returns null when the directory is absent or unreadable, and then nothing is
        // trimmed.
        File[] files = directory.listFiles(new PngHashFilter()); if (files == null) return;
        long total = 0; for (File file : files) total += file.length();
        // Deletion order is whatever Comparators(15) defines; files sorted earlier are deleted
        // first.
        Arrays.sort(files, new Comparators(15));
        for (File file : files) {
            // The limit is rechecked before each file, and preserved is never deleted even if the
            // cache then stays over the limit.
            if (total <= CACHE_LIMIT_BYTES) break; if (file.equals(preserved)) continue;
            // The length is read before deleting and subtracted only on success, so a file that
            // fails to delete still counts toward the total.
            long length = file.length(); if (file.delete()) total -= length;
        }
    }
    public static void deleteQuietly(File file) {
        // Null and missing files are ignored, as is any file for which
        // BackupExecutor.isPathAllowed returns true.
        if (file == null || !file.exists() || BackupExecutor.isPathAllowed(file)) return;
        // A failed delete is recorded as a diagnostic and not thrown.
        if (!file.delete()) Diagnostics.record("greeting.avatar.retained", "file");
    }
}
