/*
 * Static helpers for a TV home-screen app. They cover five areas: importing and rescaling
 * wallpapers, covers and icons; trusting TLS roots and writing package-installer sessions for
 * updates; discovering TV inputs and launching them over an ADB shell link; matching installed
 * apps against an icon pack and replacing their icons in a batch; and keeping a screen-wake window
 * in shared preferences. The image writers share readImageOptions and rejectAnimatedImage for
 * their size, MIME and animation checks, then decode with a power-of-two sample, orient by EXIF
 * and fsync the output. Shell launches first read "am help" through readShellHelp to confirm the
 * verbs, then run through runShellCommand, which needs a connected AdbLink. Icon plans come from
 * buildIconCatalog and are checked again by verifyIconPlan before and during applyIconBatch's
 * commit.
 */
package app.ui;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.codec.HexCodec;

import home.quiet.tv.UpdateInstallReceiver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.X509TrustManager;

import androidx.exifinterface.media.ExifInterface;
import ordering.EditorNavigator;
import sorting.SmartInputSorter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppHelpers {
    /**
     * Three permission name strings, listed in alphabetical order.
     */
    public static final String[] childPermissions = {
        "child.read",
        "child.trigger",
        "child.write"
    };
    /**
     * Deadline on the SystemClock.uptimeMillis clock until which an input transition counts as
     * active. beginInputTransition and noteInputSelected move it 8000 ms ahead, and
     * describeTransition reads it. All three are static synchronized, so they share the class lock
     * around it.
     */
    public static long stabilityUntilMs;
    /**
     * Attempt id of the most recent input transition. It stays "none" until beginInputTransition
     * first runs.
     */
    public static String transitionStamp = "none";

    /**
     * Returns MediaImporter.probeVideo's result whenever probing succeeds. Only on failure does it
     * log one diagnostic line: the round label, the byte length and a sniffed container name,
     * followed by the failure description. It then rethrows the captured exception itself, not a
     * wrapper.
     */
    public static ImageInfo showVideoFailure(File file, String round) throws SettingsIOException {
        StringBuilder diagnostic = new StringBuilder().append(round)
            .append(" bytes=").append(file.length())
            .append(" container=");
        String container;
        // Reads the first eight bytes as two big-endian ints. A file shorter than eight bytes
        // raises an EOFException, which lands in the catch below as "unknown". The sniffed name
        // only feeds the log text and never changes how the file is probed. The ISO BMFF test
        // looks at the second int because that box type follows a four-byte size.
        try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
            int first = stream.readInt();
            int second = stream.readInt();
            // Magic numbers of EBML, ISO BMFF ("ftyp"), RIFF and Ogg containers
            if (first == 440786851) {
                container = "ebml";
            } else if (second == 1718909296) {
                container = "iso_bmff";
            } else if (first == 1380533830) {
                container = "riff";
            } else if (first == 1332176723) {
                container = "ogg";
            } else {
                container = "unknown";
            }
        } catch (IOException exception) {
            container = "unknown";
        }
        String details = diagnostic.append(container).toString();
        Exception error;
        try {
            // An empty file is rejected with the file_size_invalid category before probing, so the
            // user sees the empty-file message instead of a generic parse error.
            if (file.length() == 0L) {
                throw buildWallpaperError("file", "file_size_invalid");
            }
            return MediaImporter.probeVideo(file);
        } catch (IOException exception) {
            error = exception;
        } catch (RuntimeException exception) {
            error = exception;
        }
        DiagnosticLog2.logError("wallpaper.video.inspect_failed", details + " "
            + Diagnostics.describeFailure(error), error);
        // sneakyThrow never returns. The throw keyword is there only so the compiler sees the
        // method end, and the caller receives the original IOException or RuntimeException type
        // unchanged.
        throw sneakyThrow(error);
    }

    /**
     * Returns 3840 when the device is not low-RAM and reports a memory class of at least 256 MB,
     * and 1920 otherwise. The result is then capped at the longer screen side and floored at 1.
     * Example: a 1920x1080 screen with memory class 512 gives min(3840, 1920) = 1920. A missing
     * ActivityManager counts as memory class 0 and so gets the 1920 cap.
     */
    public static int getMaxWallpaperDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int screenSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        boolean lowMemory = manager != null && manager.isLowRamDevice();
        int memoryClass = manager != null ? manager.getMemoryClass() : 0;
        return Math.max(1, Math.min(!lowMemory && memoryClass >= 256 ? 3840 : 1920, screenSize));
    }

    /**
     * Does a full decode only for images whose bounds are exactly 512x512, or 720 wide and 405 or
     * 406 tall. Any other size, including an unreadable file whose bounds stay non-positive,
     * returns null without decoding pixels.
     */
    public static Bitmap decodeScaledBitmap(File file, int targetSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        boolean legacyCover = options.outWidth == 720 && (options.outHeight == 406 || options.outHeight == 405);
        if (!legacyCover && (options.outWidth != 512 || options.outHeight != 512)) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample while half the current sampled width still reaches the target, using
        // width only. Example: width 720 and target 180 give 720/2 = 360 ≥ 180, so sample 2; 720/4
        // = 180 ≥ 180, so sample 4; 720/8 = 90 stops, so the decode uses sample 4.
        while (options.outWidth / (options.inSampleSize * 2) >= targetSize) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * True when the URL's host equals, ignoring case, the host of any non-empty
     * UpdateDownloader.updateSources entry. A malformed argument, or any malformed source reached
     * before a match, ends the whole check with false.
     */
    public static boolean isKnownFeedHost(String url) {
        try {
            String host = new URL(url).getHost();
            for (String source : UpdateDownloader.updateSources) {
                if (!source.isEmpty() && new URL(source).getHost().equalsIgnoreCase(host)) return true;
            }
        } catch (MalformedURLException e) {
        }
        return false;
    }

    /**
     * Turns control characters, slashes and backslashes into spaces before trimming, so no path
     * separator survives. It rejects "." and ".." and keeps at most the first 160 chars. Example:
     * " a/b\n" becomes " a b " and trims to "a b". A null value or a name that is empty after
     * trimming throws IOException.
     */
    public static String sanitizeFileName(String value) throws IOException {
        if (value == null) throw new IOException("缺少文件名");
        String safe = value.replaceAll("[\\p{Cntrl}/\\\\]", " ").trim();
        if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) throw new IOException("文件名无效");
        return safe.substring(0, Math.min(160, safe.length()));
    }

    /**
     * Builds a client TLS socket factory that trusts every issuer the platform trust managers
     * accept, plus the one X.509 certificate read from the stream. Each system issuer is copied
     * into an empty in-memory KeyStore under "system-N", the extra root is added, and fresh trust
     * managers are built from that store. The stream is read here but not closed. Security
     * exceptions become an IOException that keeps the cause.
     */
    public static javax.net.ssl.SSLSocketFactory buildTrustSocketFactory(java.io.InputStream isrgRootX1) throws IOException {
        try {
            javax.net.ssl.TrustManagerFactory system = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform default trust store, whose
            // accepted issuers are copied in the loop below.
            system.init((KeyStore) null);
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store. setCertificateEntry throws
            // KeyStoreException on a store that was never loaded.
            trust.load(null, null);
            int index = 0;
            for (javax.net.ssl.TrustManager manager : system.getTrustManagers()) {
                if (!(manager instanceof X509TrustManager)) continue;
                for (java.security.cert.X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
                    trust.setCertificateEntry("system-" + index++, certificate);
                }
            }
            java.security.cert.CertificateFactory factory = java.security.cert.CertificateFactory.getInstance("X.509");
            trust.setCertificateEntry("isrg-root-x1", factory.generateCertificate(isrgRootX1));
            javax.net.ssl.TrustManagerFactory managers = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            managers.init(trust);
            javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
            // Null key managers mean the client presents no certificate. A null SecureRandom lets
            // the context use its default source.
            context.init(null, managers.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Weather certificate initialization failed", e);
        }
    }

    /**
     * Picks the image bytes shown for a theme. Video themes yield their poster: a bundled asset
     * for built-in themes, or posterFile for user themes. "daily" yields the cached daily image,
     * or otherwise the fallback local entry. One id maps to a fixed asset, user image themes read
     * getWallpaperFile, and every other id reads "wallpapers/<id>.jpg" from assets. The caller
     * owns the returned stream and must close it.
     */
    public static java.io.InputStream openWallpaperStream(android.content.Context context, WallpaperStore store, ThemeInfo theme) throws IOException {
        // The video check must stay first: a video user theme has to resolve to its poster, not to
        // the wallpaper file the later user-theme branch would open.
        if (theme.isVideo()) {
            if (!theme.isUserTheme()) {
                return context.getAssets().open("wallpapers/" + theme.themeId + ".jpg");
            }
            java.io.File poster = store.posterFile(theme.themeId);
            return new java.io.FileInputStream(poster);
        }
        if ("daily".equals(theme.themeId)) {
            WallpaperCatalog catalog = store.copyCatalog();
            WallpaperEntry dailyImage = (WallpaperEntry) catalog.dailyImages.get(catalog.dailySource);
            if (store.isDailyCached(dailyImage)) {
                java.io.File dailyFile = store.dailyFile(dailyImage.source, dailyImage.slot);
                return new java.io.FileInputStream(dailyFile);
            }
            // The fallback entry goes through this same dispatch, so it may itself resolve to a
            // bundled or a user image.
            return openWallpaperStream(context, store, catalog.findEntry(catalog.getDailyLocalOrDefault()));
        }
        if ("yosemite-valley".equals(theme.themeId)) {
            return context.getAssets().open("yosemite-valley.jpg");
        }
        if (theme.isUserTheme()) {
            java.io.File wallpaper = store.getWallpaperFile(theme.themeId);
            return new java.io.FileInputStream(wallpaper);
        }
        return context.getAssets().open("wallpapers/" + theme.themeId + ".jpg");
    }

    /**
     * Copies into output until size bytes arrive, or until EOF when size is negative (unknown
     * length). It enforces limitBytes, checks the cancel flag before every read and once at the
     * end, and reports the running total after each write. Returns the byte count. Example: size
     * 40000 and limit 60000 read 16384, 16384 and then 7232 bytes and stop at 40000.
     */
    public static long copyLimited(java.io.InputStream input, java.io.FileOutputStream output, long size, long limitBytes, DownloadHandle handle, ProgressListener progress) throws IOException {
        // A zero size, a declared size above the limit and a non-positive limit all fail before
        // any byte is read.
        if (size == 0L || size > limitBytes || limitBytes <= 0L) throw new IOException("文件超过大小限制或存储空间不足");
        byte[] buffer = new byte[16384];
        long total = 0L;
        while (size < 0L || total < size) {
            if (handle.canceled) throw new IOException("传输已取消");
            // Each read asks only for the bytes still expected, so a stream longer than the
            // declared size is never read past it. With an unknown size the full buffer is
            // requested.
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, size < 0L ? (long) buffer.length : size - total));
            if (read < 0) break;
            total += read;
            // The limit is tested before writing, so a stream of unknown length never puts a byte
            // beyond the limit into the file.
            if (total > limitBytes) throw new IOException("文件超过大小限制或存储空间不足");
            output.write(buffer, 0, read);
            progress.onProgress(total, size);
        }
        // Rejects an empty transfer and, when the size was declared, a stream that hit EOF before
        // delivering all of it.
        if (total == 0L || size >= 0L && total != size) throw new IOException("文件传输不完整");
        if (handle.canceled) throw new IOException("传输已取消");
        return total;
    }

    /**
     * Re-encodes the source as JPEG at quality 90. The longer side is capped at targetSize, the
     * image is oriented by EXIF, and transparent images are flattened onto black. Returns the
     * written width and height. readImageOptions applies the size, MIME and animated-WebP checks
     * first. Example: 4000x3000 with target 1000 gives sample 4, since 4000/2 and 4000/4 both
     * reach 1000 and 4000/8 does not. That decodes 1000x750, and the scale of 1.0 leaves it
     * unchanged.
     */
    public static int[] writeScaledImage(File source, File destination, int targetSize) throws IOException {
        BitmapFactory.Options options = readImageOptions(source);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        if (targetSize < 1 || targetSize > 3840) throw new IllegalArgumentException("Invalid image target size");
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= targetSize) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) throw new IOException("无法读取图片 / Cannot decode image");
        try {
            Matrix matrix = buildOrientationMatrix(new ExifInterface(source));
            // The scale is capped at 1, so small images are never enlarged. Folding it into the
            // orientation matrix rotates and resizes in a single createBitmap.
            float scale = Math.min(1.0f, (float) targetSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            matrix.postScale(scale, scale);
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return the source bitmap itself, so the source is recycled only
            // when a new bitmap was actually made.
            if (oriented != bitmap) {
                bitmap.recycle();
                bitmap = oriented;
            }
            // JPEG stores no alpha. Painting onto black first makes transparent areas come out
            // black instead of depending on the encoder.
            if (bitmap.hasAlpha()) {
                Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(opaque);
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(bitmap, 0f, 0f, null);
                bitmap.recycle();
                bitmap = opaque;
            }
            try (FileOutputStream output = new FileOutputStream(destination)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) throw new IOException("Unable to encode image");
                // Syncing the descriptor puts the bytes on disk before the caller records the
                // file.
                output.getFD().sync();
            }
            return new int[]{bitmap.getWidth(), bitmap.getHeight()};
        } finally {
            // Recycles whichever bitmap is current on every path. The dimensions returned above
            // were read before this runs.
            bitmap.recycle();
        }
    }

    /**
     * The mirror is applied before the rotation, because postScale is followed by postRotate. The
     * matrix has no translation: createBitmap recentres the result on its own, while a caller
     * drawing with the matrix directly must map the bounds and translate, as loadWallpaperBitmap
     * does.
     */
    public static Matrix buildOrientationMatrix(ExifInterface orientation) {
        Matrix matrix = new Matrix();
        if (orientation.isFlipped()) matrix.postScale(-1f, 1f);
        matrix.postRotate(orientation.getRotationDegrees());
        return matrix;
    }

    /**
     * Checks only the name's suffix, ignoring case; the file's content is not inspected. A null
     * name is false.
     */
    public static boolean isVideoFile(String value) {
        return value != null && value.toLowerCase(java.util.Locale.ROOT)
            .matches(".*\\.(mp4|mov|mkv|webm)$");
    }

    public static boolean isImageFile(String value) {
        return value != null && value.toLowerCase(java.util.Locale.ROOT)
            .matches(".*\\.(jpg|jpeg|png|webp)$");
    }

    /**
     * Also accepts a trailing numeric part such as "update.apk.2". matches() requires the whole
     * string to fit the pattern.
     */
    public static boolean isApkFile(String value) {
        return value != null && value.toLowerCase(java.util.Locale.ROOT)
            .matches(".*\\.apk(?:\\.[0-9]+)?");
    }

    /**
     * Fills a fixed 480x480 sheet with a row of app icon, label and package name, then the message
     * text. When showWarning is set, the fixed data-loss warning sentence inside the message is
     * coloured. It relies on addMessage appending the message TextView as the last child of
     * contentLayout.
     */
    public static void buildAppRow(final HostActivity activity, final SheetDialog sheet, final String packageName, final String label, final String message, final boolean showWarning) {
        sheet.applyFixedSize(480.0f, 480.0f);
        ViewGroup content = sheet.contentLayout;
        LinearLayout row = activity.createRow();
        row.setGravity(16);
        ImageView icon = new ClipImageView(activity);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            icon.setImageDrawable(activity.getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException exception) {
            // Visibility 4 is INVISIBLE, which keeps the 40 dp slot so the text column stays
            // aligned when the package has no icon.
            icon.setVisibility(4);
        }
        row.addView(icon, new LinearLayout.LayoutParams(activity.toPixels(40.0f), activity.toPixels(40.0f)));
        ViewGroup text = activity.createColumn();
        TextView title = activity.createTextView(label, 16);
        // Unit 0 is pixels, so these sizes are multiplied by uiScale by hand and replace the size
        // createTextView set.
        title.setTextSize(0, 16.8f * activity.uiScale);
        android.graphics.Typeface font = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL);
        title.setTypeface(font);
        text.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -2));
        TextView packageText = activity.createDimmedText(packageName, 10);
        packageText.setTextSize(0, 10.08f * activity.uiScale);
        LinearLayout.LayoutParams packageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -2);
        packageParams.topMargin = activity.toPixels(2.0f);
        text.addView(packageText, packageParams);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        textParams.leftMargin = activity.toPixels(12.0f);
        row.addView(text, textParams);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -2);
        rowParams.topMargin = activity.toPixels(12.0f);
        rowParams.bottomMargin = activity.toPixels(5.0f);
        content.addView(row, rowParams);
        sheet.addMessage(message);
        TextView messageView = (TextView) content.getChildAt(content.getChildCount() - 1);
        messageView.setTextColor(-1);
        String warning = "已删除的数据无法恢复。";
        int warningIndex = message.indexOf(warning);
        // Only the first occurrence of the warning is coloured. Nothing changes when showWarning
        // is false or the sentence is missing.
        if (showWarning && warningIndex >= 0) {
            SpannableString styled = new SpannableString(message);
            styled.setSpan(new ForegroundColorSpan(-25953), warningIndex, warningIndex + warning.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(styled);
        }
        // Makes the first child of the sheet root's parent unreachable by both D-pad and touch
        // focus.
        ViewGroup container = (ViewGroup) sheet.root.getParent();
        container.getChildAt(0).setFocusable(false);
        container.getChildAt(0).setFocusableInTouchMode(false);
    }

    /**
     * Tags both buttons, gives them fresh view ids and styles the confirm button, whose colour
     * depends on destructive. It then wires D-pad focus: left and right move between the two
     * buttons, the outer edges and down stay on the same button, and up goes to the sheet's close
     * view when one exists. The fresh ids are needed because every focus link here refers to an
     * id.
     */
    public static void styleConfirmButtons(HostActivity activity, SheetDialog sheet, AlphaFadeView cancel, AlphaFadeView confirm, boolean destructive) {
        cancel.setTag("app-confirm-cancel");
        confirm.setTag("app-confirm-submit");
        confirm.setBackgroundDrawable(new RoundedDrawable(activity.uiScale, 999.0f, 999.0f, 234881023, destructive ? -25953 : 1308622847, false, false));
        confirm.setTextColor(RoundedDrawable.buildStateList(destructive ? -25953 : -1));
        cancel.setId(View.generateViewId());
        confirm.setId(View.generateViewId());
        View close = sheet.root.findViewWithTag("sheet-close");
        cancel.setNextFocusLeftId(cancel.getId());
        cancel.setNextFocusRightId(confirm.getId());
        confirm.setNextFocusLeftId(cancel.getId());
        confirm.setNextFocusRightId(confirm.getId());
        cancel.setNextFocusDownId(cancel.getId());
        confirm.setNextFocusDownId(confirm.getId());
        if (close != null) {
            cancel.setNextFocusUpId(close.getId());
            confirm.setNextFocusUpId(close.getId());
            close.setNextFocusDownId(cancel.getId());
        }
    }

    /**
     * Runs "am help" unverified over the ADB link. A CommandException whose text contains both
     * "start" and "broadcast" is still treated as usage output. runIntentCommand and
     * runComponentCommand search this text for verbs and for "--user" support.
     */
    public static String readShellHelp() throws Exception {
        try {
            return runShellCommand("am help", false, null);
        } catch (CommandException commandException) {
            // Some builds report the usage text as a failure
            String raw = commandException.command;
            if (!raw.contains("start") || !raw.contains("broadcast")) throw commandException;
            return raw;
        }
    }

    /**
     * Maps a failure category to a bilingual user message. Three encryption-related categories
     * share one message, and any unknown category gets the generic parse message. The error is
     * returned, not thrown.
     */
    public static SettingsIOException buildWallpaperError(String operation, String category) {
        String message;
        if ("no_video_track".equals(category)) {
            message = "文件中未找到视频轨道，请选择包含画面的视频 / No video track found; choose a file containing video";
        } else if ("encrypted_track".equals(category) || "encrypted_sample".equals(category)
            || "drm_metadata".equals(category)) {
            message = "暂不支持加密视频，请使用未加密的视频 / Encrypted video is not supported; use unencrypted video";
        } else if ("file_size_invalid".equals(category)) {
            message = "视频文件为空，请重新选择 / Video file is empty; choose another file";
        } else {
            message = "无法解析视频容器或编码信息，请尝试其他视频；详情见诊断日志 / Unable to parse video container or codec data; try another video; see diagnostics";
        }
        return new SettingsIOException(operation, category, message);
    }

    /**
     * Accepts a caller string shaped "<fingerprint>:<n>:<rest>" only when the device fingerprint
     * is non-empty, n parses as a long between 1 and one less than the constant, and own equals
     * the same string with n replaced by that constant. Example: caller "F:42:x" and own
     * "F:10103:x" give true. A missing second colon or a non-numeric n gives false.
     */
    public static boolean isSharedUidCaller(String caller, String own) {
        String fingerprint = android.os.Build.FINGERPRINT;
        int sharedUserId = 10103;
        String prefix = fingerprint + ":";
        if (fingerprint.isEmpty() || !caller.startsWith(prefix)) {
            return false;
        }
        int separator = caller.indexOf(':', prefix.length());
        if (separator < 0) {
            return false;
        }
        try {
            long versionOrCount = Long.parseLong(caller.substring(prefix.length(), separator));
            if (versionOrCount <= 0L || versionOrCount >= sharedUserId) return false;
            return own.equals(prefix + sharedUserId + caller.substring(separator));
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Turns a signed feed URL into an ordered list of URLs to try. Only three relative paths get
     * the list: the latest manifest, a dated calendar file, or a numbered image named by a
     * 64-digit hex hash. The list holds each non-empty update source followed by the full
     * second-base URL, then the first base, then the second base. Every other URL comes back
     * alone.
     */
    public static List<String> buildFeedUrls(String signedUrl) {
        String path;
        if (signedUrl.startsWith("https://mirror-one.example/cinema-feed/data/v1/")) {
            // Each substring offset equals the length of the prefix just tested, 47 and 73
            // characters. Changing a prefix without its offset would cut the path in the wrong
            // place.
            path = signedUrl.substring(47);
        } else if (signedUrl.startsWith("https://mirror-two.example/cinema-feed/raw/feed-data/published/channel-a/")) {
            path = signedUrl.substring(73);
        } else {
            path = "";
        }
        if (path.equals("latest.signed.json") || path.matches("calendar/[0-9]{4}-[0-9]{2}-[0-9]{2}\\.signed\\.json")
            || path.matches("images/[1-9][0-9]*/[a-f0-9]{64}\\.jpg")) {
            List<String> sources = new ArrayList<>();
            for (String source : UpdateDownloader.updateSources) {
                if (!source.isEmpty()) {
                    // Each source is prepended to the whole second-base URL, not to the bare path.
                    sources.add(source + "https://mirror-two.example/cinema-feed/raw/feed-data/published/channel-a/" + path);
                }
            }
            sources.add("https://mirror-one.example/cinema-feed/data/v1/".concat(path));
            sources.add("https://mirror-two.example/cinema-feed/raw/feed-data/published/channel-a/".concat(path));
            return sources;
        }
        // Unlisted paths and URLs under neither prefix, whose path stays empty and matches no
        // pattern, return the input as an immutable one-element list.
        return java.util.Collections.singletonList(signedUrl);
    }

    /**
     * The order of the tests decides the label: security first, then unsupported wallpaper I/O,
     * timeouts, cancellation, and shell command failures. A command whose text mentions
     * "Permission" or "denied" is RESTRICTED. The last fallback reads the live shell state, so the
     * same exception can be labelled FAILED or ADB_UNAVAILABLE at different moments.
     */
    public static String classifyError(Exception exception) {
        if (exception instanceof SecurityException) {
            return "RESTRICTED";
        }
        if (exception instanceof WallpaperIoException) {
            return "UNSUPPORTED";
        }
        if (exception instanceof java.util.concurrent.TimeoutException
            || exception instanceof java.net.SocketTimeoutException) {
            return "TIMEOUT";
        }
        if (exception instanceof java.util.concurrent.CancellationException
            || exception instanceof InterruptedException) {
            return "CANCELLED";
        }
        if (exception instanceof CommandException) {
            String command = ((CommandException) exception).command;
            if (command.contains("Permission") || command.contains("denied")) {
                return "RESTRICTED";
            }
            return "UNSUPPORTED";
        }
        return isShellAvailable() ? "FAILED" : "ADB_UNAVAILABLE";
    }

    /**
     * Carries only the classified state and the simple class name. The exception message is left
     * out of the report.
     */
    public static JSONObject buildErrorJson(Exception exception) throws JSONException {
        return new JSONObject().put("state", classifyError(exception)).put("errorType", exception.getClass().getSimpleName());
    }

    /**
     * POSIX single quoting: each embedded quote becomes quote, backslash-quote, quote, which
     * closes the string, adds a literal quote and reopens it. Example: it's becomes 'it'\''s'.
     */
    public static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Builds the JSON capability description for wallpaper uploads and adds whether any decoder
     * lists the "video/hevc" type. Every codec is scanned and encoders are skipped. A
     * JSONException becomes IllegalStateException, since only literal keys and values are put.
     */
    public static String buildCapabilityJson() {
        try {
            JSONObject result = new JSONObject()
                .put("purpose", "wallpaper")
                .put("imageMaxBytes", 60 * 1024 * 1024)
                .put("videoMaxBytes", 0 * 1024 * 1024)
                .put("videoFormats", new JSONArray(java.util.Arrays.asList("mp4", "mov", "mkv", "webm", "m4v", "3gp", "3g2", "ts", "m2ts", "mts", "mpg", "mpeg", "vob", "flv")));
            boolean hevcDecoder = false;
            for (int index = 0; index < android.media.MediaCodecList.getCodecCount(); ++index) {
                android.media.MediaCodecInfo codec = android.media.MediaCodecList.getCodecInfoAt(index);
                if (codec.isEncoder()) continue;
                for (String type : codec.getSupportedTypes()) {
                    if ("video/hevc".equals(type)) hevcDecoder = true;
                }
            }
            return result.put("hevc", hevcDecoder).toString();
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Always throws IllegalArgumentException with a fixed message and never returns normally.
     */
    public static void showUnsupportedMessage() {
        throw new IllegalArgumentException("本机不支持此守护或原桌面组件／端口无效");
    }

    /**
     * Builds the ADB form of the resolved route, with its transport taken from the expected id's
     * prefix, and compares it with the expected route. A changed intent or fingerprint gives null.
     * Nothing is launched here; the returned AdbHdmiCheck carries the context, intent and
     * verifier.
     */
    public static AdbHdmiCheck launchResolvedRoute(final Context context, final InputRoute route, InputRoute resolved, Intent intent, final PairingRequest verifier) throws PackageManager.NameNotFoundException {
        String transport = route.id.startsWith("standard:") ? "standard" : "vendor";
        if (!route.matches(buildAdbRoute(transport, resolved, intent))) return null;
        return new AdbHdmiCheck(context, intent, verifier);
    }

    /**
     * Re-enumerates inputs to turn a saved route back into a launch intent. A "standard:" id is
     * looked up among freshly collected routes and their TvInputInfo; a "vendor:" id is looked up
     * among settings-sourced vendor entries. Both paths end in launchResolvedRoute's match check.
     * Returns null when no entry fits.
     */
    public static AdbHdmiCheck resolveRoute(final Context context, final InputRoute expected, final PairingRequest verifier) throws PackageManager.NameNotFoundException {
        android.util.Pair resolved = null;
        String expectedId = expected.id;
        if (expectedId.startsWith("standard:")) {
            ConfigTask inputs = new ConfigTask(context, 1);
            SnapshotState standard = inputs.loadInputs();
            ArrayList candidates = collectStandardRoutes(context, standard);
            search:
            for (Object candidate : candidates) {
                InputRoute route = (InputRoute) candidate;
                if (!"standard".equals(route.kind) || !expectedId.equals("standard:" + route.id)) continue;
                for (Object entry : standard.entries) {
                    TvInputInfo input = (TvInputInfo) entry;
                    if (!input.getId().equals(route.id)) continue;
                    Intent intent = inputs.routeIntent(input);
                    if (intent != null) {
                        resolved = new android.util.Pair(route, intent);
                    }
                    // The search stops at the first input whose id matches, even when it yields no
                    // intent. resolved then stays null, and a standard id finds nothing in the
                    // vendor branch either.
                    break search;
                }
            }
        }
        if (resolved != null) {
            return launchResolvedRoute(context, expected, (InputRoute) resolved.first, (Intent) resolved.second, verifier);
        }
        // Inputs are loaded again here, with the vendor list as the vendor scan reports it.
        ArrayList vendorEntries = new ConfigTask(context, 1).loadMergedInputs().fragments;
        if (expectedId.startsWith("vendor:")) {
            for (Object entry : vendorEntries) {
                IntentRequest item = (IntentRequest) entry;
                if (!item.fromSettings || item.intent == null || !expectedId.equals("vendor:" + item.action)) continue;
                String title = item.title;
                String fingerprint = PackageVersions.computeFingerprint(context, item);
                InputRoute candidate = new InputRoute("vendor", item.action, title, fingerprint);
                // Returns on the first vendor entry whose action matches, whether or not
                // launchResolvedRoute then accepts it.
                return launchResolvedRoute(context, expected, candidate, item.intent, verifier);
            }
        }
        return null;
    }

    /**
     * Builds the icon replacement plan for each enabled, non-hidden launcher app that
     * QuietTvUtils.isGameApp accepts. Candidate icon ids come from a cascade: an explicit package
     * rule, a normalised alias, a compact family name, version and suffix stripping, bilingual
     * concatenation and finally fuzzy matching. The shape argument is only validated, and the
     * stored desktop shape is what gets used. If mode is not allowed for that stored shape it
     * falls back to "icon". Each app becomes a ChoiceItem with its options and state, sorted
     * before returning.
     */
    public static WeatherGpuResources buildIconCatalog(Context context, Context iconContext, String ruleVersion, String shape, String mode) throws IOException {
        if (!IconPackManifest.isValidId(ruleVersion) || !IconPackManifest.contains(shape, IconPackManifest.shapes)
            || !IconPackManifest.contains(mode, IconPackManifest.modesForShape(shape))) {
            throw new IOException("图标选项无效");
        }
        SharedPreferences desktop = context.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
        context.getSharedPreferences("dock", Context.MODE_PRIVATE);
        // Side effect: the first call seeds "show-date" from "show-time", defaulting to true, and
        // verifyIconPlan repeats the same seeding.
        if (!desktop.contains("show-date")) {
            desktop.edit().putBoolean("show-date", desktop.getBoolean("show-time", true)).apply();
        }
        String currentShape = desktop.getString("icon-shape", "rectangle");
        if (!"square".equals(currentShape) && !"circle".equals(currentShape)) currentShape = "rectangle";
        if (!IconPackManifest.contains(mode, IconPackManifest.modesForShape(currentShape))) mode = "icon";
        IconPackManifest catalog = IconPackManifest.load(iconContext);
        IconMatchRules rules = IconMatchRules.load(iconContext, catalog);
        CoverStore detailedCovers = CoverStore.getInstance(context);
        ArrayList items = new ArrayList<>();
        for (Map.Entry launcher : (Set<Map.Entry>) ((Map) new LauncherResolver(context).queryLauncherActivities(null)).entrySet()) {
            String packageName = (String) launcher.getKey();
            if (ComponentChecker.isPackageHidden(context, packageName)
                || !((ResolveInfo) launcher.getValue()).activityInfo.applicationInfo.enabled) {
                continue;
            }
            context.getPackageManager();
            if (!QuietTvUtils.isGameApp(((ResolveInfo) launcher.getValue()).activityInfo.applicationInfo)) {
                continue;
            }
            String title = ((ResolveInfo) launcher.getValue()).loadLabel(context.getPackageManager()).toString();
            String coverName;
            boolean hasCustom;
            boolean hasCover;
            JSONObject coverRecord;
            // The four cover reads are taken under the store's lock, so the name, record and flags
            // describe one consistent state.
            synchronized (detailedCovers) {
                coverName = detailedCovers.getCoverName(packageName);
                coverRecord = detailedCovers.getCoverRecord(packageName);
                hasCover = detailedCovers.hasCover(packageName);
                hasCustom = hasCover && !QuietTvUtils.isGeneratedCover(coverRecord);
            }
            // For a custom cover that came from the library, its "theme" id is kept to confirm the
            // match further down. It is empty otherwise.
            String sourceGameId = hasCustom && QuietTvUtils.isLibraryCover(coverRecord) ? coverRecord.optString("theme") : "";
            LinkedHashMap ambiguousBuiltinIds = rules.compactNamesById;
            HashMap families = rules.idsByCompactName;
            Set explicit = (Set) rules.idsByPackage.get(packageName);
            IconMatch result;
            if (explicit != null) {
                result = rules.match("package", explicit);
            } else {
                String normalized = IconMatchRules.normalizeName(title);
                Set aliases = (Set) rules.idsByNormalizedAlias.get(normalized);
                if (aliases != null) {
                    result = rules.match("name", aliases);
                } else if (normalized.length() > 100) {
                    result = new IconMatch(null, false, "unmatched");
                } else {
                    // The compact key is the normalised name with every non-letter, non-digit
                    // removed. For example "super-game 2" becomes "supergame2".
                    Set compact = (Set) families.get(normalized.replaceAll("[^\\p{L}\\p{N}]", ""));
                    if (compact != null) {
                        result = new IconMatch(compact, false, "format");
                    } else {
                        Set<String> currentGroup = new LinkedHashSet<>();
                        currentGroup.add(normalized.replaceAll("[^\\p{L}\\p{N}]", ""));
                        // Removes a trailing version: "v" with one to four dot-separated numbers,
                        // or a dotted number of two to four parts, optionally in ASCII or
                        // full-width brackets. Example: "game v1.2" leaves "game ", which compacts
                        // to "game". The result is kept only when at least two chars remain.
                        String withoutVersion = normalized.replaceFirst("(?:v[0-9]+(?:\\.[0-9]+){0,3}|[（(\\[]?[0-9]+(?:\\.[0-9]+){1,3}[）)\\]]?)$", "");
                        if (withoutVersion.length() >= 2) currentGroup.add(withoutVersion.replaceAll("[^\\p{L}\\p{N}]", ""));
                        // Strip known trailing words, twice so that stacked suffixes go too
                        for (int round = 0; round < 2; round++) {
                            // Iterating a copy is required because new variants are added to the
                            // set inside the loop. The length guard leaves at least two chars
                            // after a word is cut, and only the first 20 entries of VERSION_WORDS
                            // are tried.
                            for (String variant : new ArrayList<>(currentGroup)) {
                                for (int periodIndex = 0; periodIndex < 20; periodIndex++) {
                                    String period = IconMatchRules.VERSION_WORDS[periodIndex];
                                    if (variant.endsWith(period) && variant.length() > period.length() + 1) {
                                        currentGroup.add(variant.substring(0, variant.length() - period.length()));
                                    }
                                }
                            }
                        }
                        Set<String> matchedIds = new LinkedHashSet<>();
                        for (String key : currentGroup) {
                            Set ids = (Set) families.get(key);
                            if (ids != null) matchedIds.addAll(ids);
                        }
                        if (!matchedIds.isEmpty()) {
                            result = new IconMatch(matchedIds, false, "suffix");
                        } else {
                            // Bilingual step: within each icon's name set, every ordered pair
                            // where exactly one name contains CJK is concatenated. The icon
                            // matches when that concatenation equals any candidate key, so both
                            // orders are tried.
                            for (Map.Entry iconEntry : (Set<Map.Entry>) ambiguousBuiltinIds.entrySet()) {
                                for (String builtinId : (Set<String>) iconEntry.getValue()) {
                                    for (String installedId : (Set<String>) iconEntry.getValue()) {
                                        if (IconMatchRules.containsCjk(builtinId) == IconMatchRules.containsCjk(installedId)) continue;
                                        for (String candidateId : currentGroup) {
                                            if (candidateId.equals(builtinId.concat(installedId))) matchedIds.add((String) iconEntry.getKey());
                                        }
                                    }
                                }
                            }
                            if (matchedIds.isEmpty()) {
                                // Fuzzy step: compares only names of the same script class, needs
                                // at least 3 shared chars for CJK names and 5 otherwise, and
                                // allows distance 1, or 2 once the shorter length reaches 9. Score
                                // = 1000 − distance × 1000 / longer length. Example: "abcdef"
                                // against "abcdfe" is one transposition, scoring 1000 − 166 = 834.
                                // Each icon keeps its best score.
                                HashMap scoreByIcon = new HashMap<>();
                                for (Map.Entry iconEntry : (Set<Map.Entry>) ambiguousBuiltinIds.entrySet()) {
                                    for (String builtinId : (Set<String>) iconEntry.getValue()) {
                                        for (String candidateId : currentGroup) {
                                            int sharedLength = Math.min(builtinId.length(), candidateId.length());
                                            if (IconMatchRules.containsCjk(builtinId) != IconMatchRules.containsCjk(candidateId)
                                                || sharedLength < (IconMatchRules.containsCjk(builtinId) ? 3 : 5)) continue;
                                            int allowedDistance = sharedLength >= 9 ? 2 : 1;
                                            if (Math.abs(builtinId.length() - candidateId.length()) > allowedDistance) continue;
                                            // Edit distance with adjacent transpositions
                                            int[] beforePrevious = new int[candidateId.length() + 1];
                                            int[] previous = new int[candidateId.length() + 1];
                                            for (int column = 0; column <= candidateId.length(); column++) previous[column] = column;
                                            for (int row = 1; row <= builtinId.length(); row++) {
                                                int[] current = new int[candidateId.length() + 1];
                                                current[0] = row;
                                                for (int column = 1; column <= candidateId.length(); column++) {
                                                    int deletion = previous[column] + 1;
                                                    int insertion = current[column - 1] + 1;
                                                    int substitution = previous[column - 1] + (builtinId.charAt(row - 1) == candidateId.charAt(column - 1) ? 0 : 1);
                                                    current[column] = Math.min(Math.min(deletion, insertion), substitution);
                                                    if (row > 1 && column > 1 && builtinId.charAt(row - 1) == candidateId.charAt(column - 2)
                                                        && builtinId.charAt(row - 2) == candidateId.charAt(column - 1)) {
                                                        current[column] = Math.min(current[column], beforePrevious[column - 2] + 1);
                                                    }
                                                }
                                                beforePrevious = previous;
                                                previous = current;
                                            }
                                            int distance = previous[candidateId.length()];
                                            if (distance > allowedDistance) continue;
                                            int score = 1000 - distance * 1000 / Math.max(builtinId.length(), candidateId.length());
                                            Integer existing = (Integer) scoreByIcon.get(iconEntry.getKey());
                                            if (existing == null || score > existing.intValue()) scoreByIcon.put((String) iconEntry.getKey(), score);
                                        }
                                    }
                                }
                                ArrayList sortedIcons = new ArrayList<>(scoreByIcon.keySet());
                                // Icons are ordered by SmartInputSorter with the score map, and at
                                // most the first three are kept.
                                Collections.sort(sortedIcons, new SmartInputSorter(3, scoreByIcon));
                                matchedIds.clear();
                                for (Object sortedIcon : sortedIcons) {
                                    matchedIds.add((String) sortedIcon);
                                    if (matchedIds.size() == 3) break;
                                }
                                result = new IconMatch(matchedIds, false, matchedIds.isEmpty() ? "unmatched" : "similar");
                            } else {
                                result = new IconMatch(matchedIds, false, "bilingual");
                            }
                        }
                    }
                }
            }
            List matches = (List) result.ids;
            // An unconfirmed result becomes a single confirmed id when the custom cover's library
            // source is an auto-match id and either nothing matched or that id is among the
            // matches.
            if (!result.confirmed && rules.autoMatchById.containsKey(sourceGameId) && (matches.isEmpty() || matches.contains(sourceGameId))) {
                result = new IconMatch(Collections.singleton(sourceGameId), true, "confirmed");
            }
            // A preselected option exists only when exactly one candidate id remains.
            String selectable = ((List) result.ids).size() == 1 ? (String) ((List) result.ids).get(0) : "";
            ArrayList iconOptionIds = new ArrayList<>();
            IconSet selectedEntry = null;
            for (String id : (List<String>) result.ids) {
                for (IconSet entry : (List<IconSet>) catalog.icons) {
                    // Keeps only catalog entries whose id is a candidate, whose style equals
                    // ruleVersion and which allow the current shape and mode. selectedEntry is the
                    // entry of the preselected id.
                    if (entry.id.equals(id) && entry.style.equals(ruleVersion) && entry.isAllowed(currentShape, mode)) {
                        iconOptionIds.add(entry.id);
                        if (entry.id.equals(selectable)) selectedEntry = entry;
                    }
                }
            }
            SharedPreferences dock = context.getSharedPreferences("dock", Context.MODE_PRIVATE);
            String name;
            try {
                // A display name saved under "app-names" in dock preferences overrides the
                // launcher label. Corrupt JSON there aborts the whole plan with
                // IllegalStateException.
                name = new JSONObject(dock.getString("app-names", "{}")).optString(packageName, "");
            } catch (JSONException exception) {
                throw new IllegalStateException("应用名称设置无法读取", exception);
            }
            if (name.isEmpty()) name = title;
            String method = (String) result.method;
            String fingerprint = "";
            boolean replaceable = result.confirmed;
            String state;
            try {
                // Base state: unconfirmed results are "pending"; confirmed ones are "custom" if
                // the user has a custom cover, otherwise "ready". The branches below can override
                // it.
                state = !replaceable ? "pending" : hasCustom ? "custom" : "ready";
                // With no library option, the app's own icon is offered as "original:<package>",
                // but only when there is no custom cover. Its fingerprint is stored so
                // applyIconBatch can detect a changed icon later. The state becomes "current" when
                // the existing cover equals the one that would be generated.
                if (iconOptionIds.isEmpty()) {
                    selectable = "original:" + packageName;
                    replaceable = !hasCustom;
                    state = hasCustom ? "custom" : "ready";
                    if (!hasCustom) {
                        fingerprint = ComponentChecker.originalIconFingerprint(context, packageName, name);
                        iconOptionIds.add(selectable);
                        if (hasCover && QuietTvUtils.sameCoverSource(coverRecord, QuietTvUtils.generatedCover(ruleVersion, currentShape, mode, fingerprint))) {
                            state = "current";
                        }
                    }
                    method = "original";
                } else {
                    // Library case: "current" means the existing cover already came from the same
                    // entry, shape, mode and catalog revision.
                    if (hasCover && selectedEntry != null
                        && QuietTvUtils.sameCoverSource(coverRecord, QuietTvUtils.libraryCover(selectedEntry, currentShape, mode, catalog.revision))) {
                        state = "current";
                    }
                    fingerprint = "";
                }
            } catch (JSONException exception) {
                throw new IOException(exception);
            }
            items.add(new ChoiceItem(packageName, name, coverName, state, selectable, method, iconOptionIds, hasCustom, replaceable, fingerprint));
        }
        java.util.Collections.sort(items, new EditorNavigator(14));
        // verifyIconPlan later reads this object back: textureIds is compared with the stored
        // shape, catalog with the manifest revision and vertexArray with the rules revision.
        return new WeatherGpuResources(ruleVersion, currentShape, mode, catalog, rules.revision, items);
    }

    /**
     * Rejects a plan when the desktop shape, the icon catalog revision or the matching rules
     * revision changed after buildIconCatalog produced it. applyIconBatch calls it before
     * preparing any file and again under its locks just before committing.
     */
    public static void verifyIconPlan(Context context, Context iconContext, WeatherGpuResources selections) throws IOException {
        String storedShape = (String) selections.textureIds;
        SharedPreferences desktop = context.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
        context.getSharedPreferences("dock", Context.MODE_PRIVATE);
        if (!desktop.contains("show-date")) {
            desktop.edit().putBoolean("show-date", desktop.getBoolean("show-time", true)).apply();
        }
        String currentShape = desktop.getString("icon-shape", "rectangle");
        if (!"square".equals(currentShape) && !"circle".equals(currentShape)) currentShape = "rectangle";
        if (!storedShape.equals(currentShape)) throw new IOException("桌面图标形状已变化，请重新匹配");
        IconPackManifest latest = IconPackManifest.load(iconContext);
        if (latest.revision != ((IconPackManifest) selections.catalog).revision || IconMatchRules.load(iconContext, latest).revision != selections.vertexArray) {
            throw new IOException("图库或匹配规则已变化，请重新匹配");
        }
    }

    /**
     * Joins the firmware fingerprint, the stored input profile and the hidden-inputs secure
     * setting with newlines, so a change in any part gives a different string. A missing setting
     * appears as the text "null".
     */
    public static String getDeviceInputFingerprint(Context context) {
        return android.os.Build.FINGERPRINT + "\n"
            + context.getSharedPreferences("device-input-profile", Context.MODE_PRIVATE).getString("profile", "") + "\n"
            + android.provider.Settings.Secure.getString(context.getContentResolver(), "tv_input_hidden_inputs");
    }

    /**
     * Returns false when the target activity is disabled. Otherwise it builds an "am start"
     * command from the component, action, data, type, flags and extras, runs it verified, and
     * reads the text output for denial or error. The user id is uid / 100000; for example uid
     * 1010123 gives user 10. A non-zero user needs "--user" to appear in the help text.
     */
    public static boolean runIntentCommand(Context context, Intent intent, PairingRequest verifier) throws Exception {
        if (!ComponentChecker.isComponentEnabled(context, context.getPackageManager().getActivityInfo(intent.getComponent(), 0))) {
            return false;
        }
        int user = android.os.Process.myUid() / 100000;
        String help = readShellHelp();
        if (intent.getComponent() == null || !help.contains("start") || user != 0 && !help.contains("--user")) {
            throw new IllegalArgumentException("系统未确认此调用方式");
        }
        StringBuilder command = new StringBuilder("am start");
        if (help.contains("--user")) command.append(" --user ").append(user);
        command.append(" -n ").append(shellQuote(intent.getComponent().flattenToString()));
        if (intent.getAction() != null) command.append(" -a ").append(shellQuote(intent.getAction()));
        if (intent.getData() != null) command.append(" -d ").append(shellQuote(intent.getData().toString()));
        if (intent.getType() != null) command.append(" -t ").append(shellQuote(intent.getType()));
        if (intent.getFlags() != 0) command.append(" -f ").append(intent.getFlags());
        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            List<String> keys = new ArrayList<>(extras.keySet());
            // Sorting the keys makes the command identical for identical extras, whatever order
            // the Bundle returns them in.
            java.util.Collections.sort(keys);
            for (String key : keys) {
                Object value = extras.get(key);
                // Only String, Integer and Boolean extras can be written as am arguments. Any
                // other type rejects the whole call before anything runs.
                if (!(value instanceof String) && !(value instanceof Integer) && !(value instanceof Boolean)) {
                    throw new IllegalArgumentException("此协议参数暂不支持 ADB");
                }
                command.append(value instanceof Boolean ? " --ez " : value instanceof Integer ? " --ei " : " --es ")
                    .append(shellQuote(key)).append(' ').append(shellQuote(String.valueOf(value)));
            }
        }
        String output = runShellCommand(command.toString(), true, verifier);
        // The shell result is plain text, so failures are recognised by substrings. Denial is
        // tested first so it maps to SecurityException, which classifyError reports as RESTRICTED.
        if (output.contains("Permission Denial") || output.contains("SecurityException")) {
            throw new SecurityException("系统拒绝信号源调用");
        }
        if (output.contains("Error:") || output.contains("Exception:")) {
            throw new IllegalStateException("信号源调用未完成");
        }
        return true;
    }

    /**
     * True only when a current AdbLink exists and its session reports connected. runShellCommand
     * makes the same test before running anything.
     */
    public static boolean isShellAvailable() {
        AdbLink daemon = AdbLink.current();
        return daemon != null && ((AdbSession) daemon.session).isConnected();
    }

    /**
     * Launches a saved system panel component through the shell. Only READY or RESTRICTED records
     * with an enabled component go ahead; all others return false. The verb follows the component
     * type, and the foreground-service verb is used only on API 26 and above. Unlike
     * runIntentCommand, extras are not filtered by type: values that are neither Boolean nor
     * Integer are sent as strings via String.valueOf.
     */
    public static boolean runComponentCommand(Context context, LaunchRecord inputLaunch, PairingRequest verifier) throws Exception {
        Availability state = inputLaunch.config;
        TvInputProfile session = inputLaunch.session;
        ComponentName target = inputLaunch.component;
        if (state == Availability.READY || state == Availability.RESTRICTED) {
            PackageManager packages = context.getPackageManager();
            String componentType = session.type;
            if (ComponentChecker.isComponentEnabled(context,
                "service".equals(componentType) ? packages.getServiceInfo(target, 0)
                    : "receiver".equals(componentType) ? packages.getReceiverInfo(target, 0)
                    : packages.getActivityInfo(target, 0))) {
                String help = readShellHelp();
                int user = android.os.Process.myUid() / 100000;
                int platformApi = Build.VERSION.SDK_INT;
                if (target == null) throw new IllegalArgumentException("入口不可用");
                BaseBundle extras = session.extras;
                String action = session.action;
                String verb;
                if ("activity".equals(componentType)) {
                    verb = "start";
                } else if ("receiver".equals(componentType)) {
                    verb = "broadcast";
                } else if (session.foregroundService && platformApi >= 26) {
                    verb = "start-foreground-service";
                } else {
                    verb = "startservice";
                }
                // The verb must appear in the help text as a whole word. For example "start" does
                // not match inside "start-foreground-service", because a hyphen is not whitespace.
                if (!Pattern.compile("(?m)(?:^|\\s)" + Pattern.quote(verb) + "(?:\\s|$)").matcher(help).find()) {
                    throw new IllegalStateException("系统未确认此信号源调用命令");
                }
                if (user != 0 && !help.contains("--user")) throw new IllegalStateException("系统无法核对目标用户");
                StringBuilder command = new StringBuilder("am ").append(verb);
                if (help.contains("--user")) command.append(" --user ").append(user);
                command.append(" -n ").append(shellQuote(target.flattenToString()));
                if (!action.isEmpty()) command.append(" -a ").append(shellQuote(action));
                // A TreeSet gives the keys in sorted order, so the command text is repeatable.
                for (String key : new TreeSet<>(extras.keySet())) {
                    Object value = extras.get(key);
                    command.append(value instanceof Boolean ? " --ez " : value instanceof Integer ? " --ei " : " --es ")
                        .append(shellQuote(key)).append(' ').append(shellQuote(String.valueOf(value)));
                }
                String output = runShellCommand(command.toString(), true, verifier);
                if (output.contains("Permission Denial") || output.contains("SecurityException")) {
                    throw new SecurityException("系统拒绝信号源调用");
                }
                if (output.contains("Error:") || output.contains("Exception:")) {
                    throw new IllegalStateException("信号源调用未完成");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Constructs a HomeGuardController and discards it, so any effect comes from that constructor.
     */
    public static void touchPrefs(Context context) {
        new HomeGuardController(context, false, 1);
    }

    /**
     * Accepts only the lowercase hex 8-4-4-4-12 form. Uppercase digits and braces are rejected,
     * and null is false.
     */
    public static boolean isUuid(String value) {
        return value != null && value.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    /**
     * Commits an install session with a broadcast PendingIntent aimed at UpdateInstallReceiver.
     * The action text and the request code both carry the session id, so each session gets its own
     * intent, and FLAG_UPDATE_CURRENT refreshes any existing one. Failures become
     * UpdateSessionException with stage "commit", a reason and the free bytes, or -1 if StatFs
     * itself fails. The session is closed after the commit call.
     */
    public static void commitInstallSession(android.content.Context context, int sessionId) throws UpdateSessionException {
        try (android.content.pm.PackageInstaller.Session session = context.getPackageManager().getPackageInstaller().openSession(sessionId)) {
            Intent callback = new Intent(context, UpdateInstallReceiver.class).setAction(context.getPackageName() + ".UPDATE_INSTALL." + sessionId);
            android.app.PendingIntent pending = android.app.PendingIntent.getBroadcast(context, sessionId, callback, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(pending.getIntentSender());
        } catch (java.io.IOException | RuntimeException error) {
            String reason = error instanceof UnsupportedOperationException
                ? "session_unsupported" : ComponentChecker.describeError(error);
            long availableBytes = -1L;
            try {
                availableBytes = new android.os.StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes();
            } catch (RuntimeException ignored) {
            }
            throw new UpdateSessionException(reason, "commit", sessionId, availableBytes, error);
        }
    }

    /**
     * Two-phase icon replacement. First each selected app's icon is rendered into a new cover
     * file, and the app's cover name and original-icon fingerprint are checked to be unchanged.
     * Then a backup is taken, and under the store and library locks the plan is verified again and
     * every record is committed in one updateBatch. An OperationTrace records the stage and ends
     * as COMPLETED, CANCELLED (InterruptedIOException) or FAILED.
     */
    public static int applyIconBatch(Context context, Context iconContext, WeatherGpuResources selections, LinkedHashMap selectedKeys, boolean replaceUserEdits, StepControl progress) throws IOException {
        OperationTrace operationDetails = new OperationTrace("icons.batch",
            "plan=" + DiagnosticLog2.hashedKey("plan", (String) selections.planId)
                + " count=" + selectedKeys.size()
                + " catalogRevision=" + ((IconPackManifest) selections.catalog).revision);
        try {
            if (selectedKeys.isEmpty()) throw new IOException("请先选择要替换的图标");
            verifyIconPlan(context, iconContext, selections);
            CoverStore store = CoverStore.getInstance(context);
            ArrayList operations = new ArrayList<>();
            int total = selectedKeys.size();
            int appliedCount;
            try {
                operationDetails.setStage("PREPARE");
                int processed = 0;
                for (Object selected : selectedKeys.entrySet()) {
                    Map.Entry selection = (Map.Entry) selected;
                    progress.prepare();
                    ChoiceItem choice = null;
                    // Linear search over the planned rows; when several rows share a package name,
                    // the last one wins.
                    for (Object row : (List) selections.rows) {
                        ChoiceItem candidate = (ChoiceItem) row;
                        if (candidate.packageName.equals(selection.getKey())) {
                            choice = candidate;
                        }
                    }
                    IconSet icon = selections.resolveIcon(choice, (String) selection.getValue(), replaceUserEdits);
                    ComponentChecker.clearIconCache(context, choice.packageName);
                    // Aborts when the app's cover changed after the plan was built, so a newer
                    // user edit is not overwritten unseen.
                    if (!choice.coverName.equals(store.getCoverName(choice.packageName))) {
                        throw new IOException(choice.name + " 的图标已变化，请重新匹配");
                    }
                    File recordFile = store.newCoverFile();
                    try {
                        JSONObject item;
                        if (icon == null) {
                            if (!choice.fingerprint.equals(ComponentChecker.originalIconFingerprint(context, choice.packageName, choice.name))) {
                                throw new IOException("应用原图标已变化，请重新匹配");
                            }
                            ComponentChecker.generateOriginalIcon(context, choice.packageName, choice.name, (String) selections.vertexBuffer,
                                (String) selections.textureIds, (String) selections.form, recordFile, progress.getReader());
                            item = QuietTvUtils.generatedCover((String) selections.vertexBuffer, (String) selections.textureIds, (String) selections.form, choice.fingerprint);
                        } else {
                            QuietTvUtils.saveIcon(iconContext, icon, (String) selections.textureIds, (String) selections.form, recordFile, true, progress.getReader());
                            item = QuietTvUtils.libraryCover(icon, (String) selections.textureIds, (String) selections.form, ((IconPackManifest) selections.catalog).revision);
                        }
                        operations.add(new ExportRecord(choice.packageName, recordFile, item, choice.coverName));
                    } catch (JSONException exception) {
                        throw new IOException(exception);
                    } finally {
                        // Keep the file only when the last prepared record owns it
                        if (operations.isEmpty() || ((ExportRecord) operations.get(operations.size() - 1)).file != recordFile) {
                            store.removeIfOrphan(recordFile);
                        }
                    }
                    processed++;
                    progress.seek(processed, total);
                }
                progress.prepare();
                for (Object operation : operations) {
                    ComponentChecker.clearIconCache(context, ((ExportRecord) operation).name);
                }
                // The backup runs only after every file is prepared, and before anything is
                // committed.
                BackupExecutor.getInstance(context).backupBeforeIconReplace();
                progress.prepare();
                // Locks are taken store first, then icon library. The second verifyIconPlan inside
                // them covers changes made while files were being prepared.
                synchronized (store) {
                    synchronized (IconLibrary.getInstance(iconContext)) {
                        verifyIconPlan(context, iconContext, selections);
                        progress.prepare();
                        progress.release();
                        operationDetails.setStage("COMMIT");
                        appliedCount = store.updateBatch(operations);
                        operationDetails.finish("COMPLETED", "committed count=" + appliedCount);
                    }
                }
            } finally {
                // Every prepared file is passed to removeIfOrphan whether the commit succeeded or
                // failed.
                for (Object operation : operations) {
                    store.removeIfOrphan(((ExportRecord) operation).file);
                }
            }
            return appliedCount;
        } catch (IOException | RuntimeException | OutOfMemoryError exception) {
            operationDetails.finish(exception instanceof InterruptedIOException ? "CANCELLED" : "FAILED", exception.getClass().getSimpleName());
            throw exception;
        }
    }

    public static SourceEntry buildPanelItem(Context context, LaunchRecord entry, String transport) throws PackageManager.NameNotFoundException {
        return new SourceEntry("panel:" + ComponentChecker.panelId(entry), ComponentChecker.panelFingerprint(context, entry),
            entry.session.labelZh, entry.component.getPackageName(), "", null, entry, null, transport, -1);
    }

    /**
     * Returns the wall-clock time recorded at screen-off, but only while the 15-second window
     * after screen-on is open, in the same boot, while observing on a supported device. A boot or
     * observing mismatch clears the record and returns 0. Example: screen-on at elapsed 100000
     * sets until to 115000; a read at 110000 (5000 ms left) returns the floor, and a read at
     * 116000 clears the record.
     */
    public static long readGuardWakeFloor(Context context) {
        SharedPreferences prefs = new HomeGuardController(context, false, 1).prefs;
        String boot = prefs.getString("guardWakeBoot", "");
        if (!boot.isEmpty()) {
            if (!new HomeGuardController(context, false, 1).isObserving() || !boot.equals(ChildModeStore.bootId(context))) {
                clearGuardWake(context);
                return 0L;
            }
            if (new HomeGuardController(context, false, 1).isObserving() && HomeGuardController.isSupportedDevice()) {
                long until = prefs.getLong("guardWakeUntil", 0L);
                long now = SystemClock.elapsedRealtime();
                // -1 marks a screen-on window that has not started yet
                if (until == -1L) {
                    // A window still marked pending is started here, at the first read after
                    // screen-off, when no screen-on event set it.
                    until = now + 15000L;
                    // commit() is synchronous. If the write fails, 0 is returned and the record is
                    // left as it was.
                    if (!prefs.edit().putLong("guardWakeUntil", until).commit()) {
                        return 0L;
                    }
                }
                long floor = prefs.getLong("guardWakeFloor", 0L);
                // The window must not lie more than 15 s ahead, which rejects an until value from
                // an earlier run of the elapsed clock. The floor must be positive and not later
                // than the current wall-clock time.
                if (now <= until && until - now <= 15000L && floor > 0L && floor <= System.currentTimeMillis()) {
                    return floor;
                }
                clearGuardWake(context);
            }
        }
        return 0L;
    }

    /**
     * Creates a full-install session (SessionParams mode 1) for the update's package and size, and
     * saves the session id before writing anything; if saving fails the write is aborted. It then
     * streams the APK through copyVerified against the expected size and SHA-256 hash, and fsyncs.
     * stage tracks create, write or fsync for the failure report, and sessionId stays -1 if
     * creation itself failed.
     */
    public static int writeInstallSession(Context context, ApkMetadata update, File file, InstallSessionStore recorder) throws UpdateSessionException {
        String stage = "create";
        long availableBytes = -1L;
        try {
            // Free space is measured up front only for the logs and the error report. A StatFs
            // failure leaves -1.
            availableBytes = new StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes();
        } catch (RuntimeException ignored) {
        }
        int sessionId = -1;
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            if (installer == null) {
                throw new UnsupportedOperationException();
            }
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
            String packageName = update.packageName;
            long requiredBytes = update.bytes;
            params.setAppPackageName(packageName);
            params.setSize(requiredBytes);
            sessionId = installer.createSession(params);
            if (!recorder.saveSessionId(sessionId)) {
                throw new IOException("Session record unavailable");
            }
            DiagnosticLog2.logInfo("update.install.session",
                "step=create session=" + sessionId + " requiredBytes=" + requiredBytes
                    + " location=internal availableBytes=" + availableBytes);
            stage = "write";
            try (PackageInstaller.Session session = installer.openSession(sessionId);
                 FileInputStream input = new FileInputStream(file);
                 OutputStream output = session.openWrite("base.apk", 0L, update.bytes)) {
                ComponentChecker.copyVerified(input, output, requiredBytes, update.sha256);
                stage = "fsync";
                session.fsync(output);
            }
            return sessionId;
        } catch (IOException | RuntimeException error) {
            // The reason maps a missing installer to "session_unsupported" and an
            // IntegrityException from the hash check to "invalid". Everything else goes through
            // ComponentChecker.describeError.
            String reason = error instanceof UnsupportedOperationException ? "session_unsupported"
                : error instanceof IntegrityException ? "invalid" : ComponentChecker.describeError(error);
            throw new UpdateSessionException(reason, stage, sessionId, availableBytes, error);
        }
    }

    /**
     * Produces a 720x406 PNG cover from a JPEG, PNG or static WebP of at most 2 MB. It
     * centre-crops the cover aspect in source pixel space, decodes only that region with a
     * power-of-two sample, orients it and stretches it onto a 720x406 canvas. Example: 4000x3000,
     * unrotated, crops 4000x2255 at top 372. Sample 4 still leaves 1000x563, at least 720x406,
     * while sample 8 would drop the width to 500.
     */
    public static void writeCoverImage(File source, File destination) throws IOException {
        if (source.length() == 0L || source.length() > 2097152L) {
            throw new IOException("\u5355\u5f20\u5c01\u9762\u4e0d\u80fd\u8d85\u8fc7 2 MB / Maximum cover size: 2 MB");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0 || (long) width * height > 40000000L || width > 16384
            || height > 16384 || !"image/jpeg".equals(options.outMimeType)
            && !"image/png".equals(options.outMimeType) && !"image/webp".equals(options.outMimeType)) {
            throw new IOException("\u8bf7\u9009\u62e9\u6709\u6548\u7684 JPG\u3001PNG \u6216\u9759\u6001 WebP \u56fe\u7247 / Invalid image");
        }
        rejectAnimatedImage(source, options.outMimeType);
        ExifInterface orientation = new ExifInterface(source);
        int rotation = orientation.getRotationDegrees();
        boolean rotated = rotation == 90 || rotation == 270;
        // Crop to the 720 x 406 cover aspect, measured after rotation
        double aspect = rotated ? 0.5638888888888889 : 1.7733990147783252;
        int cropWidth = Math.min(width, (int) Math.floor(height * aspect));
        int cropHeight = Math.min(height, (int) Math.floor(width / aspect));
        // The minimum, half the cover size, is checked in oriented terms, so for a 90 or 270
        // degree image the stored height is the displayed width.
        if ((rotated ? cropHeight : cropWidth) < 360 || (rotated ? cropWidth : cropHeight) < 203) {
            throw new IOException("\u5c01\u9762\u81f3\u5c11\u9700\u8981 360 \u00d7 203 \u50cf\u7d20 / Minimum cover size: 360 \u00d7 203");
        }
        // Integer halves centre the crop; when the spare space is odd, the extra pixel ends up on
        // one side.
        Rect crop = new Rect((width - cropWidth) / 2, (height - cropHeight) / 2, (width + cropWidth) / 2,
            (height + cropHeight) / 2);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (true) {
            int nextSample = options.inSampleSize * 2;
            // Sampling stops before either side would fall below the cover size in stored
            // orientation, so the final stretch never enlarges the region.
            if (cropWidth / nextSample < (rotated ? 406 : 720) || cropHeight / nextSample < (rotated ? 720 : 406)) {
                break;
            }
            options.inSampleSize = nextSample;
        }
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(source.getPath(), false);
        if (decoder == null) {
            throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u5c01\u9762 / Cannot decode cover");
        }
        Bitmap cover = null;
        Bitmap oriented = null;
        Bitmap region = null;
        try {
            region = decoder.decodeRegion(crop, options);
            if (region == null) {
                throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u5c01\u9762 / Cannot decode cover");
            }
            Matrix matrix = new Matrix();
            if (orientation.isFlipped()) {
                matrix.postScale(-1.0F, 1.0F);
            }
            matrix.postRotate(rotation);
            oriented = Bitmap.createBitmap(region, 0, 0, region.getWidth(), region.getHeight(), matrix, true);
            cover = Bitmap.createBitmap(720, 406, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cover);
            canvas.drawColor(-11511450);
            // A null source rect stretches the whole oriented bitmap over the canvas. Paint flags
            // 3 are anti-alias plus bitmap filtering.
            canvas.drawBitmap(oriented, null, new Rect(0, 0, 720, 406), new Paint(3));
            try (FileOutputStream output = new FileOutputStream(destination)) {
                if (!cover.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException("Unable to encode cover");
                }
                output.getFD().sync();
            }
        } finally {
            decoder.recycle();
            if (cover != null) {
                cover.recycle();
            }
            // createBitmap can return its source, so oriented is recycled separately only when it
            // is a distinct bitmap.
            if (oriented != null && oriented != region) {
                oriented.recycle();
            }
            if (region != null) {
                region.recycle();
            }
        }
    }

    /**
     * Builds a PNG icon from a JPEG, PNG or static WebP of at most 2 MB. Rectangle targets are
     * 720x405 and need an oriented source of at least 360x203; the other shapes target 512x512 and
     * need 256x256. The image is decoded with a power-of-two sample that keeps at least the target
     * size, oriented, clipped to a circle for "circle", and drawn into the bounds from
     * QuietTvUtils.fitRect.
     */
    public static void writeIconImage(File source, File destination, String shape) throws IOException {
        if (!IconPackManifest.contains(shape, IconPackManifest.shapes)) {
            throw new IOException("\u56fe\u6807\u5f62\u72b6\u65e0\u6548 / Invalid icon shape");
        }
        if (source.length() == 0L || source.length() > 2097152L) {
            throw new IOException("\u56fe\u7247\u4e0d\u80fd\u8d85\u8fc7 2 MB / Maximum image size: 2 MB");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0 || width > 16384 || height > 16384
            || (long) width * height > 40000000L || !"image/png".equals(options.outMimeType)
            && !"image/jpeg".equals(options.outMimeType) && !"image/webp".equals(options.outMimeType)) {
            throw new IOException("\u8bf7\u9009\u62e9\u6709\u6548\u7684 JPG\u3001PNG \u6216\u9759\u6001 WebP / Invalid image");
        }
        rejectAnimatedImage(source, options.outMimeType);
        ExifInterface orientation = new ExifInterface(source);
        int rotation = orientation.getRotationDegrees();
        boolean rotated = rotation == 90 || rotation == 270;
        int targetWidth = "rectangle".equals(shape) ? 720 : 512;
        int targetHeight = "rectangle".equals(shape) ? 405 : 512;
        int minimumWidth = "rectangle".equals(shape) ? 360 : 256;
        int minimumHeight = "rectangle".equals(shape) ? 203 : 256;
        if ((rotated ? height : width) < minimumWidth || (rotated ? width : height) < minimumHeight) {
            throw new IOException("\u56fe\u7247\u5c3a\u5bf8\u8fc7\u5c0f / Image dimensions are too small");
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // ARGB_8888 keeps alpha for the PNG output, and inScaled false stops density scaling from
        // changing the decoded size the sample loop assumed.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        while (true) {
            int nextSample = options.inSampleSize * 2;
            if (width / nextSample < targetWidth || height / nextSample < targetHeight) {
                break;
            }
            options.inSampleSize = nextSample;
        }
        Bitmap icon = null;
        Bitmap oriented = null;
        Bitmap decoded = null;
        try {
            decoded = BitmapFactory.decodeFile(source.getPath(), options);
            if (decoded == null) {
                throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u6807 / Cannot decode icon");
            }
            Matrix matrix = new Matrix();
            if (orientation.isFlipped()) {
                matrix.postScale(-1.0F, 1.0F);
            }
            matrix.postRotate(rotation);
            oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            icon = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            if ("circle".equals(shape)) {
                Path path = new Path();
                float radius = targetWidth / 2.0F;
                // Clipping before drawing leaves everything outside the circle transparent, and
                // PNG keeps that.
                path.addCircle(radius, targetHeight / 2.0F, radius, Path.Direction.CW);
                canvas.clipPath(path);
            }
            float[] bounds = QuietTvUtils.fitRect(oriented.getWidth(), oriented.getHeight(), targetWidth, targetHeight);
            canvas.drawBitmap(oriented, null, new RectF(bounds[0], bounds[1], bounds[2], bounds[3]), new Paint(3));
            try (FileOutputStream output = new FileOutputStream(destination)) {
                if (!icon.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u56fe\u6807 / Cannot encode icon");
                }
                output.getFD().sync();
            }
            // A lossless PNG can grow larger than its input, so the 2 MB limit is checked again on
            // the written file.
            if (destination.length() == 0L || destination.length() > 2097152L) {
                throw new IOException("\u5904\u7406\u540e\u7684\u56fe\u7247\u8d85\u8fc7 2 MB / Processed image exceeds 2 MB");
            }
        } finally {
            if (icon != null) {
                icon.recycle();
            }
            if (oriented != null && oriented != decoded) {
                oriented.recycle();
            }
            if (decoded != null) {
                decoded.recycle();
            }
        }
    }

    /**
     * Returns the oriented dimensions. When the image already fits 3840 on its longer side and
     * 2160 on its shorter side, nothing is written and only the size is returned. Otherwise it
     * scales down keeping the aspect ratio and writes a JPEG, or a PNG when the result has alpha.
     * Example: 6000x4000 gives scale min(3840/6000 = 0.64, 2160/4000 = 0.54) = 0.54, so 3240x2160.
     */
    public static int[] writeWallpaperImage(File source, File destination) throws IOException {
        BitmapFactory.Options options = readImageOptions(source);
        int width = options.outWidth;
        int height = options.outHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(width, height) / (options.inSampleSize * 2) >= 256) {
            options.inSampleSize *= 2;
        }
        // Trial decode of a small copy to make sure the image is readable
        Bitmap probe = BitmapFactory.decodeFile(source.getPath(), options);
        if (probe == null) {
            throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247 / Cannot decode image");
        }
        probe.recycle();
        int[] size;
        if (new ExifInterface(source).getRotationDegrees() % 180 == 0) {
            size = new int[]{width, height};
        } else {
            size = new int[]{height, width};
        }
        double scale = Math.min(1.0, Math.min(3840.0 / Math.max(size[0], size[1]), 2160.0 / Math.min(size[0], size[1])));
        if (scale == 1.0) {
            return size;
        }
        int targetWidth = Math.max(1, (int) Math.floor(size[0] * scale));
        int targetHeight = Math.max(1, (int) Math.floor(size[1] * scale));
        BitmapFactory.Options decodeOptions = readImageOptions(source);
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inSampleSize = 1;
        // Doubles the sample only while both sampled sides still reach the target. For 6000x4000
        // aiming at 3240x2160, 3000 < 3240, so the sample stays 1.
        while (size[0] / (decodeOptions.inSampleSize * 2) >= targetWidth && size[1] / (decodeOptions.inSampleSize * 2) >= targetHeight) {
            decodeOptions.inSampleSize *= 2;
        }
        while (true) {
            int sample = decodeOptions.inSampleSize;
            // Ceiling division estimates the decoded pixel count, and the sample grows until it is
            // at most twice the target area. Continuing the example: 24 M pixels > 14 M, so sample
            // 2 gives 6 M. The 3000x2000 decode is then enlarged slightly by the matrix.
            if ((long) ((decodeOptions.outWidth + sample - 1) / sample)
                * ((decodeOptions.outHeight + sample - 1) / sample) <= targetWidth * 2L * targetHeight) {
                break;
            }
            decodeOptions.inSampleSize = sample * 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(source.getPath(), decodeOptions);
        if (decoded == null) {
            throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247 / Cannot decode image");
        }
        Bitmap scaled = null;
        int[] result;
        try {
            ExifInterface orientation = new ExifInterface(source);
            Matrix matrix = buildOrientationMatrix(orientation);
            boolean rotated = orientation.getRotationDegrees() % 180 != 0;
            // Per-axis scale after orientation: when rotated, the decoded height becomes the
            // output width.
            matrix.postScale((float) targetWidth / (rotated ? decoded.getHeight() : decoded.getWidth()),
                (float) targetHeight / (rotated ? decoded.getWidth() : decoded.getHeight()));
            scaled = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            Bitmap.CompressFormat format = scaled.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try (FileOutputStream output = new FileOutputStream(destination)) {
                if (!scaled.compress(format, 90, output)) {
                    throw new IOException("Unable to encode image");
                }
                output.getFD().sync();
            }
            result = new int[]{scaled.getWidth(), scaled.getHeight()};
        } finally {
            if (scaled != null && scaled != decoded) {
                scaled.recycle();
            }
            decoded.recycle();
        }
        return result;
    }

    /**
     * Accepts only a String of 1 to 48 UTF-16 units after trimming. Control characters, slashes
     * and backslashes are rejected anywhere in the untrimmed text, so "\tab" fails even though
     * trimming would drop the tab. Unpaired surrogates are rejected as well. Returns the trimmed
     * text; for example " ab " gives "ab".
     */
    public static String requireDisplayName(Object value) throws InvalidRequestException {
        if (!(value instanceof String)) {
            throw new InvalidRequestException();
        }
        String text = (String) value;
        String trimmed = text.trim();
        if (trimmed.isEmpty() || trimmed.length() > 48) {
            throw new InvalidRequestException();
        }
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if (Character.isISOControl(current) || current == '/' || current == '\\') {
                throw new InvalidRequestException();
            }
            // Surrogates must come in complete pairs
            if (Character.isHighSurrogate(current)) {
                // Steps over the low half of the pair, so each complete pair is checked once.
                index++;
                if (index >= text.length() || !Character.isLowSurrogate(text.charAt(index))) {
                    throw new InvalidRequestException();
                }
            } else if (Character.isLowSurrogate(current)) {
                throw new InvalidRequestException();
            }
        }
        return trimmed;
    }

    /**
     * Needs a connected AdbLink. The command runs as a DiagnosticQuery on the link's executor,
     * passing through the verified flag and verifier, and the wait is capped at 22 seconds. On
     * interrupt or timeout the task is cancelled with interruption and the exception rethrown. An
     * ExecutionException is unwrapped to its Exception cause, while an Error cause is wrapped in
     * IOException.
     */
    public static String runShellCommand(String command, boolean verified, PairingRequest verifier) throws Exception {
        AdbLink daemon = AdbLink.current();
        if (daemon == null || !((AdbSession) daemon.session).isConnected()) {
            throw new IllegalStateException("\u672c\u673a\u8c03\u8bd5\u8fde\u63a5\u4e0d\u53ef\u7528");
        }
        Future future = ((ScheduledExecutorService) daemon.executor).submit(new DiagnosticQuery(daemon, verifier, verified, command));
        try {
            return (String) future.get(22L, TimeUnit.SECONDS);
        } catch (InterruptedException | TimeoutException e) {
            future.cancel(true);
            throw e;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new IOException("\u7cfb\u7edf\u67e5\u8be2\u5931\u8d25", cause);
        }
    }

    /**
     * Keeps the guard-wake record that readGuardWakeFloor reads. SCREEN_OFF stores the boot id,
     * the wall-clock floor and a pending until of -1. SCREEN_ON in the same boot with a pending
     * record opens a window ending 15000 ms from now on the elapsed clock. When not observing, or
     * when the boot id is empty, the record is cleared instead.
     */
    public static void onScreenStateChanged(Context context, String action) {
        if ("android.intent.action.SCREEN_OFF".equals(action) || "android.intent.action.SCREEN_ON".equals(action)) {
            HomeGuardController settings = new HomeGuardController(context, false, 1);
            String boot = ChildModeStore.bootId(context);
            if (!new HomeGuardController(context, false, 1).isObserving() || boot.isEmpty()) {
                clearGuardWake(context);
                return;
            }
            SharedPreferences prefs = settings.prefs;
            boolean sameBoot = boot.equals(prefs.getString("guardWakeBoot", ""));
            if ("android.intent.action.SCREEN_OFF".equals(action)) {
                // A repeated SCREEN_OFF while the record is still pending keeps the earlier floor.
                // A SCREEN_OFF after the window opened, or from another boot, starts over.
                if (!sameBoot || prefs.getLong("guardWakeUntil", 0L) != -1L) {
                    prefs.edit().putString("guardWakeBoot", boot).putLong("guardWakeFloor", System.currentTimeMillis())
                        .putLong("guardWakeUntil", -1L).commit();
                }
            } else if ("android.intent.action.SCREEN_ON".equals(action) && sameBoot && prefs.getLong("guardWakeUntil", 0L) == -1L) {
                prefs.edit()
                    .putLong("guardWakeUntil", SystemClock.elapsedRealtime() + 15000L).commit();
            }
        }
    }

    /**
     * Starts a new transition with target "unknown" only when none is active. Either way the
     * window is reset to 8000 ms from now, and a selection line is logged.
     */
    public static synchronized void noteInputSelected(String source) {
        if (SystemClock.uptimeMillis() >= stabilityUntilMs) {
            beginInputTransition(source, "unknown");
        }
        stabilityUntilMs = SystemClock.uptimeMillis() + 8000L;
        DiagnosticLog2.logInfo("input.transition.selected", describeTransition() + " source=" + source
            + " outcome=dispatch_or_selection_callback_unverified");
    }

    /**
     * Builds routes for HDMI inputs that have a launch intent, adds all vendor routes, then drops
     * ids that occur more than once. A failing input is logged and skipped and never aborts the list.
     */
    public static ArrayList collectStandardRoutes(Context context, SnapshotState snapshot) {
        ArrayList routes = new ArrayList<>();
        ConfigTask inputs = new ConfigTask(context, 1);
        for (Object entry : snapshot.entries) {
            TvInputInfo input = (TvInputInfo) entry;
            try {
                // Only HDMI inputs (TvInputInfo.TYPE_HDMI)
                if (input.getType() != 1007) {
                    continue;
                }
                Intent intent = inputs.routeIntent(input);
                if (intent == null) {
                    continue;
                }
                // The fingerprint hashes the firmware, the intent URI and both package stamps. A
                // change in any of them gives a new value, so a saved route stops matching.
                String fingerprint = DeviceInputProfile.sha256Hex(Build.FINGERPRINT + "\n" + intent.toUri(0) + "\n"
                    + InputRoute.packageStamp(context, input.getServiceInfo().packageName) + "\n"
                    + InputRoute.packageStamp(context, intent.getComponent().getPackageName()));
                routes.add(new InputRoute("standard", input.getId(), inputs.inputLabel(input), fingerprint));
            } catch (Exception e) {
                DiagnosticLog2.logInfo("input.saved.inspect", "standard route unavailable");
            }
        }
        routes.addAll(InputRoute.loadVendorRoutes(context, snapshot.settings.entries));
        InputRoute.removeDuplicates(routes);
        return routes;
    }

    /**
     * The ADB route keeps the label and prefixes the id with its kind. Its fingerprint hashes the
     * native route's scope together with the intent URI, so it changes whenever either one
     * changes.
     */
    public static InputRoute buildAdbRoute(String kind, InputRoute route, Intent intent) {
        String id = kind + ":" + route.id;
        String label = route.label;
        String fingerprint = DeviceInputProfile.sha256Hex(route.scope + "\n" + intent.toUri(0));
        return new InputRoute("adb", id, label, fingerprint);
    }

    /**
     * The attempt id comes from the current wall-clock time, the window is reset to 8000 ms, and
     * the target is logged only as a hashed key.
     */
    public static synchronized void beginInputTransition(String source, String target) {
        transitionStamp = OperationTrace.makeAttemptId(System.currentTimeMillis());
        stabilityUntilMs = SystemClock.uptimeMillis() + 8000L;
        DiagnosticLog2.logInfo("input.transition.begin", describeTransition() + " source=" + source + " target="
            + DiagnosticLog2.hashedKey("input_target", target));
    }

    /**
     * Reads only the bounds. It needs positive sides of at most 16384 each, at most 40 M pixels,
     * and a JPEG, PNG or WebP MIME type; WebP files are also scanned for animation chunks.
     * Example: 8000x6000 = 48 M pixels is rejected. The options come back with inJustDecodeBounds
     * still true, so callers clear it before a real decode.
     */
    public static BitmapFactory.Options readImageOptions(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int width = options.outWidth;
        if (width > 0) {
            int height = options.outHeight;
            if (height > 0 && (long) width * height <= 40000000L && width <= 16384 && height <= 16384
                && ("image/jpeg".equals(options.outMimeType) || "image/png".equals(options.outMimeType)
                || "image/webp".equals(options.outMimeType))) {
                if ("image/webp".equals(options.outMimeType)) {
                    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                        // WebP starts with a 12-byte RIFF header. Each chunk then has a four-byte
                        // type, read big-endian, and a little-endian size, hence reverseBytes.
                        long offset = 12L;
                        input.seek(12L);
                        while (offset + 8L <= input.length()) {
                            int chunk = input.readInt();
                            long rawSize = Integer.reverseBytes(input.readInt());
                            long chunkSize = 0xffffffffL & rawSize;
                            // "ANIM" and "ANMF" chunks mark an animated WebP
                            if (chunk == 1095649613 || chunk == 1095650630) {
                                throw new IOException("\u52a8\u6001\u56fe\u7247\u6682\u4e0d\u652f\u6301\uff0c\u8bf7\u4f7f\u7528 MP4 \u89c6\u9891 / Use MP4 for animated wallpapers");
                            }
                            // RIFF chunks are padded to an even length, so an odd size skips one
                            // more byte. Example: size 13 advances 8 + 13 + 1 = 22 bytes.
                            offset += chunkSize + 8L + (1L & rawSize);
                            // A chunk that runs past the end stops the scan quietly here, unlike
                            // rejectAnimatedImage, which reports it.
                            if (offset > input.length()) {
                                break;
                            }
                            input.seek(offset);
                        }
                    }
                }
                return options;
            }
        }
        throw new IOException("\u8bf7\u9009\u62e9\u6709\u6548\u7684 JPG\u3001PNG \u6216\u9759\u6001 WebP \u56fe\u7247\uff08\u4e0d\u8d85\u8fc7 4000 \u4e07\u50cf\u7d20\uff09 / Invalid image");
    }

    /**
     * Removes all three guard-wake keys together, and only when a record exists, using a
     * synchronous commit.
     */
    public static void clearGuardWake(Context context) {
        if (new HomeGuardController(context, false, 1).prefs.contains("guardWakeBoot")) {
            new HomeGuardController(context, false, 1).prefs.edit().remove("guardWakeBoot").remove("guardWakeFloor").remove("guardWakeUntil")
                .commit();
        }
    }

    /**
     * JPEG passes straight through. PNG chunks follow the 8-byte signature with a big-endian
     * length, then the type, then a 4-byte CRC. WebP chunks follow the 12-byte RIFF header with
     * the type, then a little-endian size, then one pad byte when the size is odd. It returns
     * normally only when fewer than 8 bytes remain at a chunk boundary. Example: a PNG IHDR of
     * length 13 moves the offset from 8 to 16 + 13 + 4 = 33.
     */
    public static void rejectAnimatedImage(File file, String mimeType) throws IOException {
        if (!"image/webp".equals(mimeType) && !"image/png".equals(mimeType)) {
            return;
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long offset = "image/png".equals(mimeType) ? 8L : 12L;
            while (true) {
                long dataStart = offset + 8L;
                if (dataStart > input.length()) {
                    return;
                }
                input.seek(offset);
                long chunkSize;
                int chunk;
                if ("image/png".equals(mimeType)) {
                    chunkSize = 0xffffffffL & input.readInt();
                    chunk = input.readInt();
                } else {
                    chunk = input.readInt();
                    chunkSize = 0xffffffffL & Integer.reverseBytes(input.readInt());
                }
                // "acTL", "ANIM" and "ANMF" chunks mark animated images
                if (chunk == 1633899596 || chunk == 1095649613 || chunk == 1095650630) {
                    throw new IOException("\u8bf7\u9009\u62e9\u9759\u6001\u56fe\u7247 / Animated images are not supported");
                }
                long next = dataStart + chunkSize + ("image/png".equals(mimeType) ? 4L : chunkSize & 1L);
                // An offset that does not advance or that passes the end of the file is reported
                // as a broken container.
                if (next <= offset || next > input.length()) {
                    break;
                }
                offset = next;
            }
            throw new IOException("\u56fe\u7247\u6587\u4ef6\u4e0d\u5b8c\u6574 / Invalid image container");
        }
    }

    /**
     * Searches in stages: native TV inputs, then vendor inputs, then system panels, then an ADB
     * service probe. After each stage listener.publish receives the growing item list and report,
     * and a false return stops the search. Where the shell is available, items can appear twice,
     * once native and once via ADB. A final sort using the set of confirmed sources is followed by
     * one last publish.
     */
    public static void searchInputs(Context context, SearchListener listener) throws PackageManager.NameNotFoundException, JSONException {
        ArrayList items = new ArrayList<>();
        JSONObject report = new JSONObject();
        ConfigTask inputs = new ConfigTask(context, 1);
        SnapshotState snapshot = inputs.loadInputs();
        ArrayList reportedInputs = snapshot.fragments;
        report.put("standard",
            new JSONObject().put("state", snapshot.state).put("reported", snapshot.pageIndex).put("filtered", snapshot.pageOffset)
                .put("duplicates", snapshot.viewCount).put("itemFailures", snapshot.lastIndex)
                .put("metadataWarnings", snapshot.totalCount).put("excluded", new JSONObject(snapshot.byKey)));
        HashMap routesById = new HashMap<>();
        for (Object entry : collectStandardRoutes(context, snapshot)) {
            InputRoute route = (InputRoute) entry;
            if ("standard".equals(route.kind)) {
                routesById.put(route.id, route);
            }
        }
        TvInputManager manager = (TvInputManager) context.getSystemService("tv_input");
        JSONArray raw = new JSONArray();
        // The raw section lists every pending input as id, type and parent. An input whose getters
        // throw is left out.
        for (Object entry : snapshot.pending) {
            TvInputInfo input = (TvInputInfo) entry;
            try {
                raw.put(new JSONObject().put("id", input.getId()).put("type", input.getType())
                    .put("parent", input.getParentId()));
            } catch (RuntimeException ignored) {
            }
        }
        report.getJSONObject("standard").put("raw", raw);
        for (Object entry : snapshot.entries) {
            TvInputInfo input = (TvInputInfo) entry;
            try {
                String packageName = input.getServiceInfo().packageName;
                String id = input.getId();
                int inputState = -1;
                if (manager != null) {
                    try {
                        inputState = manager.getInputState(id);
                    } catch (RuntimeException ignored) {
                    }
                }
                String fingerprint = DeviceInputProfile.sha256Hex(Build.FINGERPRINT + "\n" + id + "\n"
                    + PackageVersions.packageFingerprint(context, packageName));
                InputRoute route = (InputRoute) routesById.get(id);
                if (route != null) {
                    // Using the saved route's scope as the fingerprint lets this item match the
                    // stored route.
                    fingerprint = route.scope;
                }
                items.add(new SourceEntry("standard:" + id, fingerprint, inputs.inputLabel(input), packageName, id, route, null, null,
                    "native", inputState));
                if (route != null && isShellAvailable()) {
                    Intent intent = inputs.routeIntent(input);
                    if (intent != null) {
                        InputRoute adbRoute = buildAdbRoute("standard", route, intent);
                        items.add(new SourceEntry("standard:" + id, adbRoute.scope, inputs.inputLabel(input), packageName, id, adbRoute,
                            null, null, "adb", inputState));
                    }
                }
            } catch (RuntimeException e) {
                DiagnosticLog2.logFailure("input.search.item_failed", e);
            }
        }
        if (listener.publish("\u6b63\u5728\u8bfb\u53d6\u5382\u5546\u8f93\u5165", items, report)) {
            PackageVersions vendorInputs = new PackageVersions(context);
            // Vendor results are stored in the snapshot and merged with the standard inputs before
            // items are built from them.
            reportedInputs.addAll((snapshot.settings = vendorInputs.enumerateSources(new DeviceInputProfile(context).loadProfile())).entries);
            inputs.mergeVendorInputs(snapshot);
            ArrayList vendorEntries = snapshot.settings.entries;
            ArrayList vendorRoutes = InputRoute.loadVendorRoutes(context, vendorEntries);
            HashMap vendorRoutesById = new HashMap<>();
            for (Object entry : vendorRoutes) {
                InputRoute route = (InputRoute) entry;
                vendorRoutesById.put(route.id, route);
            }
            ChildModeStore names = new ChildModeStore(context, 3);
            for (Object entry : vendorEntries) {
                IntentRequest item = (IntentRequest) entry;
                String id = item.action;
                Intent intent = item.intent;
                // A label saved through ChildModeStore overrides the vendor title; an empty one
                // falls back to it.
                String label = names.labelFor(id);
                if (label.isEmpty()) {
                    label = item.title;
                }
                InputRoute route = (InputRoute) vendorRoutesById.get(id);
                items.add(new SourceEntry("vendor:" + id, PackageVersions.computeFingerprint(context, item), label, item.packageName, item.action, route,
                    null, item, "native", -1));
                if (route != null && intent != null && isShellAvailable()) {
                    InputRoute adbRoute = buildAdbRoute("vendor", route, intent);
                    items.add(new SourceEntry("vendor:" + id, adbRoute.scope, label, item.packageName, item.action, adbRoute, null,
                        item, "adb", -1));
                }
            }
            JSONObject vendorReport = new JSONObject();
            ProbeFlags vendorScan = snapshot.settings;
            report.put("vendor",
                vendorReport.put("state", vendorScan.enabled ? "RESTRICTED" : vendorScan.done ? "FAILED" : vendorScan.active ? "DISABLED" : "READ")
                    .put("count", snapshot.settings.entries.size()).put("reported", reportedInputs.size())
                    .put("sdkUnavailable", snapshot.settings.changed));
            if (listener.publish("\u6b63\u5728\u68c0\u67e5\u7cfb\u7edf\u5165\u53e3", items, report)) {
                try {
                    ChoiceTracker panels = new TvInputPanels(context).loadProfiles();
                    JSONArray unavailable = new JSONArray();
                    boolean shellAvailable = isShellAvailable();
                    for (Object entry : (ArrayList) panels.items) {
                        LaunchRecord panel = (LaunchRecord) entry;
                        ComponentName component = panel.component;
                        Availability state = panel.config;
                        if (component == null) {
                            continue;
                        }
                        // Both results are discarded. An exception from either ends the panels
                        // stage, and its classification goes into the report.
                        ComponentChecker.panelFingerprint(context, panel);
                        ComponentChecker.panelId(panel);
                        if (state == Availability.READY) {
                            items.add(buildPanelItem(context, panel, "native"));
                        }
                        // RESTRICTED panels get only the ADB variant, and only when the shell is
                        // available.
                        if (shellAvailable && (state == Availability.READY || state == Availability.RESTRICTED)) {
                            items.add(buildPanelItem(context, panel, "adb"));
                        }
                        if (state != Availability.READY) {
                            unavailable.put(new JSONObject().put("component", panel.component.flattenToShortString())
                                .put("state", state));
                        }
                    }
                    report.put("panels",
                        new JSONObject().put("state", panels.frozen ? "FAILED" : "READ").put("unavailable", unavailable));
                } catch (Exception e) {
                    report.put("panels", buildErrorJson(e));
                }
                if (listener.publish("\u6b63\u5728\u8bfb\u53d6\u8c03\u8bd5\u4fe1\u606f", items, report)) {
                    try {
                        // "dumpsys -l" lists service names one per line, and each service must
                        // appear alone on a line to count as present.
                        String services = runShellCommand("dumpsys -l", false, null);
                        report.put("adb",
                            new JSONObject().put("state", "READ")
                                .put("tvInputService", Pattern.compile("(?m)^\\s*tv_input\\s*$").matcher(services).find())
                                .put("hdmiService", Pattern.compile("(?m)^\\s*hdmi_control\\s*$").matcher(services).find()));
                    } catch (Exception e) {
                        report.put("adb", buildErrorJson(e));
                    }
                    HashSet confirmed = new HashSet<>();
                    for (Object entry : items) {
                        SourceEntry item = (SourceEntry) entry;
                        if (isConfirmedSource(context, item)) {
                            confirmed.add(item.id);
                        }
                    }
                    Collections.sort(items, new SmartInputSorter(4, confirmed));
                    listener.publish("\u641c\u7d22\u5b8c\u6210", items, report);
                }
            }
        }
    }

    /**
     * Panel items count as confirmed when resolved and native, or when the stored pairing entry
     * matches their panel id, scope and transport (native by default). Other items need a
     * non-empty "watch-hdmi" value equal to "tested-hdmi" that parses and matches the item's HDMI
     * source. Corrupt pairing JSON counts as no pairing.
     */
    public static boolean isConfirmedSource(Context context, SourceEntry item) {
        LaunchRecord panel = item.inputDevice;
        String transport = item.transport;
        if (panel != null) {
            SharedPreferences prefs = context.getSharedPreferences("boot-app", 0);
            JSONObject pairing;
            try {
                pairing = new JSONObject(prefs.getString("source-pairing", "{}"));
            } catch (JSONException e) {
                pairing = new JSONObject();
            }
            JSONObject entry = pairing.optJSONObject("entry");
            if (entry == null || !entry.has("id")) {
                entry = null;
            }
            return panel.resolved && "native".equals(transport) || entry != null && entry.optString("id").equals(ComponentChecker.panelId(panel))
                && entry.optString("scope").equals(item.scope) && entry.optString("transport", "native").equals(transport);
        }
        SharedPreferences prefs = context.getSharedPreferences("boot-app", 0);
        InputRoute watched = InputRoute.fromJson(prefs.getString("watch-hdmi", ""));
        return !prefs.getString("watch-hdmi", "").isEmpty()
            && prefs.getString("watch-hdmi", "").equals(prefs.getString("tested-hdmi", ""))
            && watched != null && watched.matches(item.hdmiSource);
    }

    /**
     * User image themes are decoded from their file and centre-cropped to exactly the requested
     * size, capped by getMaxWallpaperDimension and never larger than the oriented source, over a
     * black background. Every other theme is decoded from openWallpaperStream with a power-of-two
     * sample and returned uncropped. A "daily" theme whose image is not cached is replaced by its
     * fallback entry first.
     */
    public static Bitmap loadWallpaperBitmap(Context context, WallpaperStore store, ThemeInfo theme, int width, int height) throws IOException {
        if ("daily".equals(theme.themeId)) {
            WallpaperCatalog catalog = store.copyCatalog();
            if (!store.isDailyCached((WallpaperEntry) catalog.dailyImages.get(catalog.dailySource))) {
                theme = catalog.findEntry(catalog.getDailyLocalOrDefault());
            }
        }
        boolean userTheme = theme.isUserTheme();
        Bitmap bitmap = null;
        int sampleSize = 1;
        if (userTheme && !theme.isVideo()) {
            File file = store.getWallpaperFile(theme.themeId);
            int maximum = getMaxWallpaperDimension(context);
            BitmapFactory.Options options = readImageOptions(file);
            ExifInterface orientation = new ExifInterface(file);
            // Example: a 3840x2160 request with a maximum of 1920 gives limit 0.5, so 1920x1080.
            float limit = Math.min(1.0F, (float) maximum / Math.max(1, Math.max(width, height)));
            int limitedWidth = Math.max(1, Math.round(width * limit));
            int limitedHeight = Math.max(1, Math.round(height * limit));
            boolean rotated = orientation.getRotationDegrees() % 180 != 0;
            int sourceWidth = rotated ? options.outHeight : options.outWidth;
            int sourceHeight = rotated ? options.outWidth : options.outHeight;
            float limitedWidthF = limitedWidth;
            float limitedHeightF = limitedHeight;
            // When the source is smaller than the limited size, the target shrinks keeping its
            // aspect. A 1280x720 source against 1920x1080 gives fit 0.667 and a 1280x720 output.
            float fit = Math.min(1.0F, Math.min(sourceWidth / limitedWidthF, sourceHeight / limitedHeightF));
            int targetWidth = Math.max(1, Math.round(limitedWidthF * fit));
            int targetHeight = Math.max(1, Math.round(limitedHeightF * fit));
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (true) {
                int nextSample = options.inSampleSize * 2;
                if (sourceWidth / nextSample < targetWidth || sourceHeight / nextSample < targetHeight) {
                    break;
                }
                options.inSampleSize = nextSample;
            }
            // Continuing with 4000x3000 into 1920x1080: sample 2 keeps 2000x1500, at least the
            // target. Its 3 M pixels fit under the budget of twice the target area (4.1 M), so the
            // decode uses sample 2.
            long pixelLimit = targetWidth * 2L * targetHeight;
            while (true) {
                int sample = options.inSampleSize;
                if ((long) ((options.outWidth + sample - 1) / sample)
                    * ((options.outHeight + sample - 1) / sample) <= pixelLimit) {
                    break;
                }
                options.inSampleSize = sample * 2;
            }
            Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), options);
            if (decoded == null) {
                throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247 / Cannot decode image");
            }
            try {
                Matrix matrix = buildOrientationMatrix(orientation);
                RectF bounds = new RectF(0.0F, 0.0F, decoded.getWidth(), decoded.getHeight());
                // mapRect gives the oriented bounds, which can be negative after rotation. The
                // bounds are moved to the origin, scaled to cover the target and centred.
                matrix.mapRect(bounds);
                float targetWidthF = targetWidth;
                float scaleX = targetWidthF / bounds.width();
                float targetHeightF = targetHeight;
                // Center-crop the oriented image into the target size
                float scale = Math.max(scaleX, targetHeightF / bounds.height());
                matrix.postTranslate(-bounds.left, -bounds.top);
                matrix.postScale(scale, scale);
                matrix.postTranslate((targetWidthF - bounds.width() * scale) / 2.0F, (targetHeightF - bounds.height() * scale) / 2.0F);
                bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(-16777216);
                canvas.drawBitmap(decoded, matrix, new Paint(3));
            } catch (RuntimeException | OutOfMemoryError e) {
                // Only the output bitmap is recycled here; decoded is always freed by the finally.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                throw e;
            } finally {
                decoded.recycle();
            }
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The stream is opened twice, once for bounds and once for pixels, because a consumed
        // stream cannot be rewound.
        try (InputStream stream = openWallpaperStream(context, store, theme)) {
            BitmapFactory.decodeStream(stream, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Invalid wallpaper image");
        }
        while (true) {
            int nextSample = sampleSize * 2;
            if (options.outWidth / nextSample < width || options.outHeight / nextSample < height) {
                break;
            }
            sampleSize = nextSample;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap decoded;
        try (InputStream stream = openWallpaperStream(context, store, theme)) {
            decoded = BitmapFactory.decodeStream(stream, null, options);
            if (decoded == null) {
                throw new IOException("Invalid wallpaper image");
            }
        }
        return decoded;
    }

    /**
     * Length is checked before decoding: at most two hex chars per allowed byte, then the decoded
     * byte count. A RuntimeException from HexCodec on malformed text becomes an IOException
     * carrying the format message, while the length IOExceptions pass through untouched.
     */
    public static byte[] decodeAuthData(String value, int maxBytes) throws IOException {
        try {
            if (value == null || value.length() > maxBytes * 2) {
                throw new IOException("\u6388\u6743\u6570\u636e\u8fc7\u957f");
            }
            byte[] bytes = HexCodec.decode(value);
            if (bytes.length > maxBytes) {
                throw new IOException("\u6388\u6743\u6570\u636e\u8fc7\u957f");
            }
            return bytes;
        } catch (RuntimeException e) {
            throw new IOException("\u6388\u6743\u6570\u636e\u683c\u5f0f\u65e0\u6548", e);
        }
    }

    public static String describeUpdateFailure(String stage, Exception exception) {
        Throwable current = exception;
        String description = "stage=" + stage + " " + ComponentChecker.describeException(exception);
        // Walks at most 8 levels of the cause chain. It appends the HTTP status of each
        // UpdateHttpException, and for each WallpaperIoException a manifest code chosen from its
        // cause's exact message; an unknown or missing message gives "invalid".
        for (int depth = 0; current != null && depth < 8; depth++, current = current.getCause()) {
            if (current instanceof UpdateHttpException) {
                description = description + " status=" + ((UpdateHttpException) current).statusCode;
            }
            if (current instanceof WallpaperIoException) {
                String cause;
                if (current.getCause() == null) {
                    cause = "";
                } else {
                    cause = current.getCause().getMessage();
                }
                description = description + " manifest="
                    + ("Update signature verification failed".equals(cause) ? "signature"
                    : "Stale update manifest".equals(cause) ? "stale_revision"
                    : "Unknown update signing key".equals(cause) ? "signing_key" : "invalid");
            }
        }
        return description;
    }

    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) {
                // Masking with 0xff stops sign extension, so byte -1 prints as "ff". The result is
                // always 64 lowercase hex chars.
                builder.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(value & 0xff)));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Server keys come from the given store and password, trust managers are left at the default,
     * and a fresh SecureRandom is used. A GeneralSecurityException escapes undeclared through
     * sneakyThrow.
     */
    public static SSLServerSocketFactory buildServerSocketFactory(KeyStore store, char[] password) {
        try {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, new SecureRandom());
            return context.getServerSocketFactory();
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A stored route revision is retained by the current one after an app update: both start with
     * this firmware and differ only in the app build that follows it. An empty or unchanged stored
     * revision is no update.
     */
    public static boolean equalsRetained(String stored, String current) {
        String firmware = Build.FINGERPRINT + ":";
        if (stored == null || stored.equals(current) || !stored.startsWith(firmware)
                || !current.startsWith(firmware)) return false;
        String before = stored.substring(firmware.length()), after = current.substring(firmware.length());
        // Example with firmware F: stored "F:5:abc" and current "F:7:abc" give remainders "5:abc"
        // and "7:abc". Both have a non-empty segment before the colon and share the suffix ":abc",
        // so the result is true.
        return before.indexOf(':') > 0 && after.indexOf(':') > 0
                && before.substring(before.indexOf(':')).equals(after.substring(after.indexOf(':')));
    }

    public static synchronized String describeTransition() {
        // The remaining time is clamped at 0, and the transition reports active only while some
        // time is left.
        long remaining = Math.max(0L, stabilityUntilMs - SystemClock.uptimeMillis());
        return new StringBuilder("transition=").append(transitionStamp).append(" transitionActive=").append(remaining > 0L)
            .append(" stabilityRemainingMs=").append(remaining).append(" timing=diagnostic_copy_not_guard_decision")
            .toString();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates with its own
        // type. The RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
