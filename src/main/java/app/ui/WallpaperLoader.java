/*
 * Loads daily wallpapers for three source keys: the "bing-cn" and "spotlight-cn" JSON listings,
 * and the signed "movie-daily" feed fetched from several mirrors. load drives one attempt. It
 * reads the stored entry, gets an image record from fetchWallpaper or the movie cache, downloads
 * the image through downloadImage and downloadToFile into a temporary file, checks its size,
 * SHA-256 and decodable bounds, and returns a TempFileHolder. Network reads go through fetchInto,
 * which follows HTTPS redirects by hand, enforces byte caps and optional deadlines, and logs each
 * attempt. Multi-mirror loops capture cancelGeneration when they start and abort once it changes
 * or the thread is interrupted.
 */
package app.ui;

import android.content.Context;
import android.os.Build;

import app.codec.HexCodec;

import java.util.TimeZone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WallpaperLoader {

    public final Context context;
    /**
     * Holds the connection currently in flight; fetchInto publishes each new connection here under
     * the slot's lock and passes it to cancelRequest when that attempt ends, whatever the outcome.
     */
    public final ConnectionCanceller connectionSlot = new ConnectionCanceller();
    /**
     * Built lazily in fetchInto from the bundled PEM certificate asset and kept for later
     * requests, so the asset is read and the TLS probe logged once per loader.
     */
    public UpdateRecord digicertSocketFactory;
    /**
     * Socket factory for the cinema feed on SDK levels below 26, built once through
     * ComponentChecker and then reused for later connections.
     */
    public UpdateRecord appSocketFactory;

    /**
     * Multi-mirror loops record this value when they start, and throwIfCancelled aborts them once
     * it no longer matches; volatile so a change made on another thread is seen by the loop.
     */
    public volatile int cancelGeneration;

    public WallpaperLoader(Context context) {
        this.context = context;

    }

    /**
     * Lower-case hex, two digits per byte. Masking with 0xff stops negative bytes from
     * sign-extending, so byte -1 becomes "ff" and not a longer value; an empty array gives an
     * empty string.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }

    public static URL requireHttps(String value) throws IOException {
        URL url = new URL(value);
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || url.getHost().isEmpty() || url.getUserInfo() != null) {
            throw new IOException("Wallpaper requires HTTPS");
        }
        return url;
    }

    /**
     * Turns a parsed cinema feed into a MaintenanceEntry after checking it against the stored
     * wallpaper's movie data. The fields are reused: key is the image URL, id the expected
     * SHA-256, updatedAt the expected byte count, group the title, title the source link and date
     * the content date. load and downloadToFile read them with those meanings.
     */
    public static MaintenanceEntry buildCinemaWallpaper(CinemaFeed feed, WallpaperEntry current) throws IOException {
        long imageBytes = feed.imageBytes;
        String imageSha256 = feed.imageSha256;
        // These checks keep the feed append-only. With a stored revision of 7, a feed at revision
        // 5 throws, and a feed at revision 7 with different content throws; the same hash with a
        // different size throws too.
        if (current != null && current.movie != null) {
            if (imageSha256.equals(current.movie.imageSha256) && imageBytes != current.movie.imageBytes) {
                throw new IOException("Cinema image size changed");
            }
            if (feed.revision < current.movie.revision) {
                throw new IOException("Cinema revision moved backwards");
            }
            if (feed.revision == current.movie.revision && !feed.sameContent(current.movie)) {
                throw new IOException("Cinema revision was overwritten");
            }
        }
        MaintenanceEntry result = new MaintenanceEntry();
        result.kind = "movie-daily";
        result.extra = feed;
        URL base = new URL("https://mirror-two.example/cinema-feed/raw/feed-data/published/channel-a/latest.signed.json");
        // The image path is resolved against the feed URL. A relative path stays beside the feed,
        // while an absolute URL naming another host is rejected by the host comparison below.
        URL image = new URL(base, feed.imagePath);
        // The image must be served over HTTPS from the same host as the feed.
        if (!"https".equalsIgnoreCase(base.getProtocol()) || base.getHost().isEmpty()
                || base.getUserInfo() != null || base.getRef() != null
                || !image.getHost().equals(base.getHost())) throw new IOException("Cinema requires HTTPS");
        result.key = image.toString();
        result.group = feed.title;
        result.source = "TMDB";
        result.title = feed.sourceUrl;
        result.date = feed.contentDate;
        result.updatedAt = imageBytes;
        result.id = imageSha256;
        return result;
    }

    /**
     * Logs only the host, the stage name and the exception class, not the full URL or the message;
     * a source string that does not parse as a URL logs nothing.
     */
    public static void logSourceFailure(String sourceUrl, String component, IOException error) {
        try {
            DiagnosticLog2.logInfo("wallpaper.cinema.source_failed",
                    "host=" + new URL(sourceUrl).getHost() + " stage=" + component
                            + " error=" + error.getClass().getSimpleName());
        } catch (MalformedURLException ignored) {
        }
    }

    // Monotonic clock in milliseconds, used for deadlines.
    public static long nowMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Throws when cancelGeneration has changed since the caller captured generation, or when this
     * thread's interrupt flag is set; the flag is only read, not cleared.
     */
    public final void throwIfCancelled(int generation) throws InterruptedIOException {
        if (generation != cancelGeneration || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Wallpaper cancelled");
        }
    }

    /**
     * Builds the image record for a source from its parsed JSON. "movie-daily" is handed to
     * buildCinemaWallpaper, "spotlight-cn" and "bing-cn" are read here, and any other key throws.
     */
    public static MaintenanceEntry parseWallpaper(String source, JSONObject root, WallpaperEntry current) throws IOException, JSONException {
        if ("movie-daily".equals(source)) return buildCinemaWallpaper(CinemaFeed.parse(root), current);
        MaintenanceEntry wallpaper = new MaintenanceEntry();
        wallpaper.kind = source;
        boolean spotlight = "spotlight-cn".equals(source);
        JSONObject image = null;
        if (spotlight) {
            // Each item's "item" field is itself a JSON string, so it is parsed a second time to
            // reach the ad object.
            JSONArray items = root.getJSONObject("batchrsp").optJSONArray("items");
            if (items != null) {
                // Only the first eight items are examined. An item is skipped, through continue or
                // the catch below, if it has a missing field, a non-https URL, a hash that does
                // not decode to 32 bytes, or a size outside 1 to 8 MiB (8,388,608 bytes).
                for (int i = 0; i < Math.min(8, items.length()); i++) {
                    try {
                        JSONObject ad = new JSONObject(items.getJSONObject(i).getString("item"))
                                .getJSONObject("ad");
                        JSONObject media = ad.getJSONObject("image_fullscreen_001_landscape");
                        MaintenanceEntry candidate = new MaintenanceEntry();
                        candidate.kind = source;
                        candidate.key = media.getString("u");
                        requireHttps(candidate.key);
                        byte[] hash = HexCodec.decode(media.getString("sha256"));
                        if (hash.length != 32) continue;
                        candidate.id = toHex(hash); candidate.updatedAt = media.getLong("fileSize");
                        if (candidate.updatedAt < 1 || candidate.updatedAt > 8 * 1024 * 1024) continue;
                        JSONObject titleText = ad.optJSONObject("title_text");
                        candidate.group = titleText == null ? "" : titleText.optString("tx");
                        JSONObject copyright = ad.optJSONObject("copyright_text");
                        candidate.source = copyright == null ? "" : copyright.optString("tx");
                        candidate.title = ad.optJSONObject("title_destination_url") == null
                                ? "" : ad.getJSONObject("title_destination_url").optString("u");
                        // A destination link that is not https becomes an empty string, and the
                        // rest of the item is still used.
                        if (!candidate.title.isEmpty()) {
                            try {
                                requireHttps(candidate.title);
                            } catch (IOException ignored) {
                                candidate.title = "";
                            }
                        }
                        // This feed has no separate date, so the hash also serves as the upstream
                        // marker stored in the entry.
                        candidate.date = candidate.id;
                        // The first valid item that differs from the current wallpaper wins, so a
                        // repeat of today's image gives way to a new one further down the list.
                        if (!candidate.isSameAs(current)) return candidate;
                        // Fall back to the last valid image when all match the current one.
                        wallpaper = candidate;
                        image = ad;
                    } catch (JSONException | RuntimeException | IOException ignored) {
                    }
                }
            }
            // image is set only when a valid candidate was kept, so this throws when none of the
            // examined items passed.
            if (image == null) throw new IOException("微软壁纸暂无可用图片");
        } else {
            if (!"bing-cn".equals(source)) throw new IOException("Unknown wallpaper source");
            JSONArray images = root.getJSONArray("images");
            // Takes the first of up to eight listed images that is flagged "wp"; images without
            // the flag are passed over.
            for (int i = 0; i < Math.min(8, images.length()); i++) {
                JSONObject candidate = images.getJSONObject(i);
                if (candidate.optBoolean("wp", false)) {
                    image = candidate;
                    break;
                }
            }
            if (image == null) throw new ServerIoException2("No recent Bing image is available as wallpaper");
            // The listed url is relative, so it is resolved against the host root before the https
            // check.
            wallpaper.key = new URL(new URL("https://cn.bing.com"), image.getString("url")).toString();
            wallpaper.group = image.optString("title");
            wallpaper.source = image.optString("copyright");
            wallpaper.title = image.optString("copyrightlink");
            // Prefers fullstartdate, falls back to startdate, and gives an empty string when
            // neither is present.
            wallpaper.date = image.optString("fullstartdate", image.optString("startdate"));
            requireHttps(wallpaper.key);
            if (!wallpaper.title.isEmpty()) {
                try {
                    requireHttps(wallpaper.title);
                } catch (IOException ignored) {
                    wallpaper.title = "";
                }
            }
        }
        return wallpaper;
    }

    /**
     * Non-movie images are fetched once from their URL with no deadline (0). Movie images are
     * tried from each mirror URL built from the key in turn, all sharing one 40-second budget. The
     * first download that passes verification returns its hash; a failure is logged and the next
     * mirror is tried.
     */
    public final String downloadImage(MaintenanceEntry wallpaper, File file) throws IOException {
        if (!"movie-daily".equals(wallpaper.kind)) return downloadToFile(wallpaper, file, wallpaper.key, 0L);
        int generation = cancelGeneration;
        long startedAt = nowMillis(); long deadline = startedAt + 40_000L;
        IOException last = null;
        for (String source : AppHelpers.buildFeedUrls(wallpaper.key)) {
            throwIfCancelled(generation);
            if (nowMillis() >= deadline) break;
            try {
                String imageSha256 = downloadToFile(wallpaper, file, source, deadline);
                throwIfCancelled(generation);
                return imageSha256;
            } catch (IOException error) {
                // Cancellation is checked before logging, so a cancelled load ends with
                // InterruptedIOException and does not move on to the next mirror.
                last = error; throwIfCancelled(generation); logSourceFailure(source, "image", last);
            }
        }
        // Reached when every mirror failed or the budget ran out; the last failure, which may be
        // null, is kept as the cause.
        throw new IOException("All cinema image sources failed", last);
    }

    /**
     * Streams the body into target while computing SHA-256 on the fly, so the file is hashed
     * without being read back. Each call overwrites the file from the start, which lets
     * downloadImage retry into the same file.
     */
    public final String downloadToFile(MaintenanceEntry wallpaper, File target, String source, long deadlineAt) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileOutputStream output = new FileOutputStream(target);
                 DigestOutputStream captured = new DigestOutputStream(output, digest)) {
                // The cap is 2 MiB for cinema images and 8 MiB for the others, which matches the
                // largest size the spotlight parser accepts.
                long maxImageBytes = "movie-daily".equals(wallpaper.kind) ? 2L * 1024 * 1024 : 8L * 1024 * 1024;
                fetchInto(source, captured, maxImageBytes, "image/*", wallpaper.kind, deadlineAt);
                // Forces the file data to storage before the length is read and the caller moves
                // on; closing the streams alone does not do that.
                output.getFD().sync();
            }
            String sha256 = toHex(digest.digest());
            long length = target.length();
            // A positive expected size must equal the file length, and a non-empty expected hash
            // must equal the computed one; a zero size or an empty hash skips that check. For
            // example, an entry with updatedAt 524288 fails if 524287 bytes arrived.
            if ((wallpaper.updatedAt > 0 && wallpaper.updatedAt != length) || (!wallpaper.id.isEmpty()
                    && !wallpaper.id.equals(sha256))) throw new IOException("壁纸下载校验失败");
            return sha256;
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    /**
     * Fetches the listing for a daily source and parses it. The movie source goes through
     * fetchManifest across the mirrors with no required content date; the other two sources make a
     * single request limited to 256 KiB of JSON.
     */
    public final MaintenanceEntry fetchWallpaper(String source, WallpaperEntry current) throws IOException {
        if (!WallpaperCatalog.isDailySource(source)) throw new IOException("Unknown wallpaper source");
        if ("movie-daily".equals(source)) return fetchManifest("https://mirror-two.example/cinema-feed/raw/feed-data/published/channel-a/latest.signed.json", null, current);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The spotlight request carries the current UTC time in this pattern, URL-encoded, as
            // its time parameter.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String url = "movie-daily".equals(source)
                ? "https://mirror-two.example/cinema-feed/raw/feed-data/published/channel-a/latest.signed.json"
                : "spotlight-cn".equals(source)
                ? "https://arc.msn.com/v3/Delivery/Placement?pid=209567&fmt=json&ua=WindowsShellClient%2F0&cdm=1&lo=80217&pl=zh-CN&lc=zh-CN&ctry=CN&time="
                    + URLEncoder.encode(format.format(new Date()), "UTF-8")
                : "https://cn.bing.com/HPImageArchive.aspx?format=js&idx=0&n=8&mkt=zh-CN";
            fetchInto(url, out, 256L * 1024, "application/json", source, 0L);
            return parseWallpaper(source, new JSONObject(out.toString("UTF-8")), current);
        } catch (JSONException e) { throw new IOException("Invalid wallpaper response", e); }
    }

    /**
     * One daily-wallpaper load for source on day: fetches the source's current image record (for
     * movie-daily the signed feed that the mirrors agree on), and downloads and checks the image
     * into a temporary file next to the daily slots (a movie from the movie cache is copied
     * instead) unless the cached image is already that one
     * (then the result is marked owned: the current image stays, and no file is kept). When the
     * network fails and cacheAllowed is set, a cached image of that source stands in (shared). progress is checked between
     * the steps so a superseded load stops early.
     */
    public final TempFileHolder load(String source, boolean force, boolean cacheAllowed, IoTask progress, String day) throws IOException {
        WallpaperStore wallpapers = WallpaperStore.getInstance(context);
        // The stored entry for this source may be null when none exists. It serves as both the
        // comparison base and the offline fallback.
        WallpaperEntry current = wallpapers.copyCatalog().dailyImages.get(source);
        File temp = null;
        try {
            progress.run();
            // A movie entry the prefetch left in the movie cache for this day stands in for the
            // network; a forced load always asks the feed.
            QuizSettingsStore cached = "movie-daily".equals(source) && !force
                    ? wallpapers.getMovieCache(readPublicKey()).findValidEntry(day) : null;
            // A cached entry carries the feed as primary and its image file as secondary. The feed
            // still goes through buildCinemaWallpaper, so the revision checks against current
            // apply here too.
            MaintenanceEntry item = cached != null ? buildCinemaWallpaper((CinemaFeed) cached.primary, current)
                    : fetchWallpaper(source, current);
            progress.run();
            // Nothing is downloaded when the new record matches the current entry and its image is
            // still cached; only the checked time is refreshed, on the stored entry itself.
            if (!force && current != null && item.isSameAs(current) && wallpapers.isDailyCached(current)) {
                current.checkedTime = System.currentTimeMillis();
                return new TempFileHolder(current, null, true, false);
            }
            wallpapers.checkStorageSpace();
            // A random name keeps concurrent or leftover downloads in the daily directory from
            // colliding.
            temp = new File(wallpapers.getDailyDir(), "download-" + UUID.randomUUID() + ".tmp");
            String sha256 = item.id;
            // A copied cache file is not hashed again; its key is the hash the feed declared.
            if (cached != null) java.nio.file.Files.copy(((File) cached.secondary).toPath(), temp.toPath());
            else sha256 = downloadImage(item, temp);
            progress.run();
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Decoding with inJustDecodeBounds reads only the header. A file that is not a
            // decodable image leaves the bounds at zero or below and is rejected without loading
            // any pixels.
            android.graphics.BitmapFactory.decodeFile(temp.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid wallpaper image");
            WallpaperEntry entry = new WallpaperEntry();
            entry.source = source;
            entry.key = sha256;
            entry.url = item.key;
            entry.title = item.group;
            entry.copyright = item.source;
            entry.link = item.title;
            entry.upstream = item.date;
            entry.day = day;
            entry.width = bounds.outWidth;
            entry.height = bounds.outHeight;
            entry.checkedTime = System.currentTimeMillis();
            entry.movie = item.extra instanceof CinemaFeed ? (CinemaFeed) item.extra : null;
            // temp is cleared before returning so the finally block does not delete the file,
            // which now belongs to the returned holder.
            File result = temp;
            temp = null;
            return new TempFileHolder(entry, result, false, false);
        } catch (IOException error) {
            // Cancellation is never masked by the cache. Otherwise the current image is returned,
            // flagged shared, only when the caller allows it and that image is still cached; every
            // other failure propagates.
            if (error instanceof InterruptedIOException || !cacheAllowed || !wallpapers.isDailyCached(current)) throw error;
            DiagnosticLog2.logInfo("wallpaper.daily.offline", "source=" + source + " error=" + error.getClass().getSimpleName());
            return new TempFileHolder(current, null, false, true);
        } finally {
            // Runs on every exit that still owns the temporary file, including failures after the
            // download; a file that cannot be deleted is only logged.
            if (temp != null && temp.exists() && !temp.delete()) {
                DiagnosticLog2.logInfo("wallpaper.daily.temp_retained", "source=" + source);
            }
        }
    }

    /**
     * Reads the whole DER key asset in 1 KiB chunks; each call reads it afresh.
     */
    public final byte[] readPublicKey() throws IOException {
        try (java.io.InputStream input = context.getAssets().open("cinema/public-key.der")) {
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int read; (read = input.read(chunk)) != -1;) output.write(chunk, 0, read);
            return output.toByteArray();
        }
    }

    /**
     * Queries the feed mirrors in order under one 40-second budget and keeps the highest revision
     * that passes. A response counts as that mirror's failure if CinemaFeed.parseSigned rejects it
     * with the bundled key, if its content date differs from consensusDate, or if it conflicts in
     * content with a kept response of the same revision. Such a failure is logged and the next
     * mirror is tried. The loop stops after two passing responses; with mirrors at revisions 4 and
     * 6, the revision 6 record is returned.
     */
    public final MaintenanceEntry fetchManifest(String source, String consensusDate, WallpaperEntry current) throws IOException {
        int generation = cancelGeneration;
        long deadline = nowMillis() + 40_000L;
        byte[] publicKey = readPublicKey();
        MaintenanceEntry result = null; IOException last = null; int verified = 0;
        for (String primary : AppHelpers.buildFeedUrls(source)) {
            throwIfCancelled(generation);
            if (nowMillis() >= deadline) break;
            try (java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                // The timestamp parameter bypasses intermediate caches.
                fetchInto(primary + (primary.contains("?") ? "&" : "?") + "quietCheck=" + System.currentTimeMillis(), output, 256L * 1024, "application/json", "movie-daily", deadline);
                throwIfCancelled(generation);
                MaintenanceEntry candidate = buildCinemaWallpaper(CinemaFeed.parseSigned(
                    output.toByteArray(), publicKey), current);
                if (consensusDate != null && !consensusDate.equals(((CinemaFeed) candidate.extra).contentDate)) {
                    throw new IOException("Cinema response has a different content date");
                }
                if (result != null
                        && ((CinemaFeed) result.extra).revision == ((CinemaFeed) candidate.extra).revision
                        && !((CinemaFeed) result.extra).sameContent((CinemaFeed) candidate.extra)) {
                    throw new IOException("Cinema revision conflicts");
                }
                if (result == null || ((CinemaFeed) candidate.extra).revision
                        > ((CinemaFeed) result.extra).revision) result = candidate;
                DiagnosticLog2.logInfo("wallpaper.cinema.source_verified",
                        "host=" + new URL(primary).getHost() + " revision="
                                + ((CinemaFeed) candidate.extra).revision);
                // Two verified mirrors are enough.
                if (++verified >= 2) break;
            } catch (IOException e) {
                last = e; throwIfCancelled(generation);
                logSourceFailure(primary, "manifest", last);
            }
        }
        // Checked once more after the loop, so a cancel that arrived during the last attempt is
        // not hidden behind a valid result.
        throwIfCancelled(generation);
        if (result == null) throw new IOException("All cinema manifest sources failed", last);
        return result;
    }

    /**
     * Resolving the relative calendar path against the feed URL replaces its last segment, so the
     * request goes to calendar/<date>.signed.json in the same directory. The content date is
     * passed as the consensus, so every mirror must return a feed for that date.
     */
    public final MaintenanceEntry fetchCalendarManifest(String contentDate, WallpaperEntry current) throws IOException {
        URL resolved = new URL(new URL(
                "https://mirror-two.example/cinema-feed/raw/feed-data/published/channel-a/latest.signed.json"),
                "calendar/" + CatalogStore.shiftDate(contentDate, 0) + ".signed.json");
        return fetchManifest(resolved.toString(), contentDate, current);
    }

    /**
     * Fetches url into target, following redirects by hand for at most three hops; a fourth
     * redirect ends the loop with "Too many wallpaper redirects". size caps both the declared and
     * the streamed length, and a positive deadlineAt bounds the whole exchange.
     */
    public final void fetchInto(String url, java.io.OutputStream target, long size, String accept,
                           String kind, long deadlineAt) throws IOException {
        URL current = requireHttps(url);
        // Older Android releases use the app's own TLS socket factory for the cinema feed.
        boolean appPinnedTls = "movie-daily".equals(kind) && Build.VERSION.SDK_INT < 26;
        // When the request starts at a known feed mirror, every redirect target must also be one,
        // and a hop to any other host fails.
        boolean feedMirror = "movie-daily".equals(kind) && AppHelpers.isKnownFeedHost(url);
        // Every hop's trace shares this one attempt id, which ties the redirects of a single fetch
        // together in the logs.
        String attemptId = UUID.randomUUID().toString();
        for (int redirects = 0; redirects <= 3; redirects++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (deadlineAt > 0 && nowMillis() >= deadlineAt) {
                throw new SocketTimeoutException("Cinema request timed out");
            }
            if (feedMirror && !AppHelpers.isKnownFeedHost(current.toString())) {
                throw new IOException("Cinema mirror redirected to origin");
            }
            HttpsURLConnection connection = (HttpsURLConnection) current.openConnection();
            QuizSettingsStore request;
            synchronized (connectionSlot) {
                request = new QuizSettingsStore(connection);
                connectionSlot.pending = request;
            }
            NetworkRequestTrace trace = new NetworkRequestTrace(attemptId,
                accept.startsWith("image") ? "daily_image" : "daily_manifest", "daily_https");
            try {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (appPinnedTls) {
                if ("movie-daily".equals(kind)) {
                    if (appSocketFactory == null) appSocketFactory = ComponentChecker.buildAppSocketFactory(context);
                    connection.setSSLSocketFactory(appSocketFactory);
                } else {
                    if (digicertSocketFactory == null) {
                        try (java.io.InputStream certificate = context.getAssets().open("certificates/digicert-global-root-g2.pem")) {
                            digicertSocketFactory = new UpdateRecord(AppHelpers.buildTrustSocketFactory(certificate));
                        }
                        try (SSLSocket probe = (SSLSocket) digicertSocketFactory.createSocket()) {
                            DiagnosticLog2.logInfo("wallpaper.daily.tls",
                                "enabled=" + java.util.Arrays.toString(probe.getEnabledProtocols())
                                    + " supported=" + java.util.Arrays.toString(probe.getSupportedProtocols())
                                    + " ciphers=" + probe.getEnabledCipherSuites().length);
                        }
                    }
                    connection.setSSLSocketFactory(digicertSocketFactory);
                }
                }
                // The timeouts follow the remaining budget, clamped to 1 to 8,000 ms: with 3,000
                // ms left both are 3,000, and with the deadline already passed the clamp gives 1
                // ms. Without a deadline, connect is 8 s and read is 10 s.
                if (deadlineAt > 0) {
                    long left = deadlineAt - nowMillis();
                    int remaining = (int) Math.max(1L, Math.min(8_000L, left));
                    connection.setConnectTimeout(remaining);
                    connection.setReadTimeout(remaining);
                } else {
                    connection.setConnectTimeout(8_000);
                    connection.setReadTimeout(10_000);
                }
                // The loop follows redirects itself, not the connection, so every Location is
                // checked with requireHttps and the mirror-host rule.
                connection.setInstanceFollowRedirects(false);
                if ("movie-daily".equals(kind)) {
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setUseCaches(false);
                }
                connection.setRequestProperty("Accept", accept);
                connection.setRequestProperty("User-Agent", "QuietTV/2.0.6");
                int status = connection.getResponseCode();
                trace.httpStatus = status;
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String redirectLocation = connection.getHeaderField("Location");
                    if (redirectLocation == null) throw new IOException("Missing wallpaper redirect");
                    // A relative Location value resolves against the current URL.
                    current = requireHttps(new URL(current, redirectLocation).toString());
                    trace.redirects = 1;
                    trace.logResult("redirect", null);
                    continue;
                }
                if (status == 429) {
                    // Retry-After is first read as delay seconds, clamped to 0 to 86,400 and
                    // turned into milliseconds, so "120" gives 120,000. A missing or non-numeric
                    // header falls to the HTTP-date form, measured from now and floored at zero;
                    // an unparsable date gives 0.
                    long retryAfter = 0;
                    try {
                        retryAfter = Math.min(86_400L, Math.max(0L, Long.parseLong(
                            connection.getHeaderField("Retry-After")))) * 1_000L;
                    } catch (NumberFormatException ignored) {
                    }
                    if (retryAfter == 0) {
                        retryAfter = Math.max(0L, connection.getHeaderFieldDate(
                            "Retry-After", 0) - System.currentTimeMillis());
                    }
                    throw new RateLimitException(retryAfter);
                }
                if (status != HttpURLConnection.HTTP_OK) throw new WallpaperUnavailableException(status);
                // A declared length over the cap fails before anything is read; an unknown length
                // (-1) passes, and the running total below catches it.
                if (connection.getContentLength() > size) throw new IOException("Wallpaper response too large");
                try (java.io.InputStream input = connection.getInputStream()) {
                    trace.stage = "read";
                    byte[] buffer = new byte[16 * 1024];
                    long total = 0;
                    // Interrupt and deadline are checked after each chunk, and the total is
                    // checked before the chunk is written, so target never receives more than size
                    // bytes.
                    for (int read; (read = input.read(buffer)) != -1;) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        if (deadlineAt > 0 && nowMillis() >= deadlineAt) {
                            throw new SocketTimeoutException("Cinema request timed out");
                        }
                        total += read;
                        trace.receivedBytes += read;
                        if (total > size) throw new IOException("Wallpaper response too large");
                        target.write(buffer, 0, read);
                    }
                    // An empty 200 body counts as a failure.
                    if (total == 0) throw new IOException("Empty wallpaper response");
                }
                // Only the transfer has succeeded at this point; callers check the hash and size,
                // or the signed feed, afterwards.
                trace.logResult("body_received_unverified", null);
                return;
            } catch (IOException error) {
                // Each failed hop is traced and logged with its host, with a kind of "http" for
                // status errors or a classified network error otherwise, and with the TLS path
                // used. The error is then rethrown unchanged.
                trace.logResult("failed", error);
                DiagnosticLog2.logInfo("wallpaper.daily.network_failed", "host=" + current.getHost()
                    + " kind=" + (error instanceof WallpaperUnavailableException
                        || error instanceof RateLimitException ? "http" : QuietTvUtils.classifyNetworkError(error))
                    + (error instanceof WallpaperUnavailableException
                        ? " status=" + ((WallpaperUnavailableException) error).code
                        : (error instanceof RateLimitException ? " status=429" : ""))
                    + " tls=" + (appPinnedTls ? "app" : "system"));
                throw error;
            } finally {
                connectionSlot.cancelRequest(request);
            }
        }
        throw new IOException("Too many wallpaper redirects");
    }

}
