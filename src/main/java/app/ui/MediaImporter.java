package app.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Copies an incoming image or video into a fresh upload file of the wallpaper store and returns
 * it as a MediaDraft. Images are limited to 60 MiB and videos to the store's admission space; the
 * copy stops as soon as the progress check reports the request gone. The file is probed: an
 * image gives its decoded size, a video (only when videos are allowed) its size, MIME type,
 * duration, frame rate and rotation. On any failure the partial file is deleted.
 */
public final class MediaImporter {
    private MediaImporter() {
    }

    public static MediaDraft importStream(Context context, InputStream input, long length, String name,
            boolean allowVideo, Availability3 progress, String transfer) throws IOException {
        WallpaperStore store = WallpaperStore.getInstance(context);
        long limit = allowVideo ? Math.max(62914560L, store.videoAdmissionSpace()) : 62914560L;
        if (length > limit) throw new IOException("文件超过大小限制");
        File file = store.newUploadFile();
        boolean done = false;
        try {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            long copied = 0L;
            try (FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // A known length ends the read there: a phone upload's socket stays open for the
                // answer, so it never reaches end of stream.
                for (int count; (length <= 0L || copied < length) && (count = input.read(buffer, 0,
                        (int) (length > 0L ? Math.min(buffer.length, length - copied) : buffer.length))) != -1; ) {
                    if (!progress.isAvailable()) throw new IOException("导入已取消");
                    copied += count;
                    if (copied > limit) throw new IOException("文件超过大小限制");
                    output.write(buffer, 0, count);
                    digest.update(buffer, 0, count);
                }
                output.getFD().sync();
            }
            if (copied == 0L || (length > 0L && copied != length)) throw new IOException("文件未完整接收");
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : digest.digest()) fingerprint.append(String.format("%02x", b & 0xff));

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            ImageInfo info = null;
            if (width < 1 || height < 1) {
                if (!allowVideo) throw new IOException("文件不是可用的图片");
                info = probeVideo(file);
                width = info.width;
                height = info.height;
            } else if (copied > 62914560L) {
                throw new IOException("文件超过大小限制");
            }
            MediaDraft draft = new MediaDraft(store, file, "user-" + UUID.randomUUID(), name == null ? "" : name,
                    width, height, info, fingerprint.toString(), transfer);
            done = true;
            return draft;
        } finally {
            if (!done) file.delete();
        }
    }

    /** Reads size, type, duration, frame rate and rotation of a video file. */
    public static ImageInfo probeVideo(File file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            ImageInfo info = new ImageInfo();
            info.width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info.rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            info.duration = duration == null ? 0L : Long.parseLong(duration.trim());
            String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            info.mime = mime == null ? "video/mp4" : mime;
            String frames = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            if (frames != null && info.duration > 0L) info.fps = parseInt(frames) * 1000.0f / info.duration;
            if (info.width < 1 || info.height < 1) throw new IOException("文件不是可用的图片或视频");
            return info;
        } catch (RuntimeException e) {
            throw new IOException("文件不是可用的图片或视频", e);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    private static int parseInt(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
