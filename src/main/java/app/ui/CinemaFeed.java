/*
 * Parses and checks a cinema feed, either straight from JSON through parse or from a signed
 * envelope through parseSigned, which verifies an RSA signature over the payload before parsing
 * it. The JSON constructor throws IOException for anything outside a fixed schema and reads typed
 * fields through readLong, readText and validateDate. parse turns JSON and runtime failures into
 * IOException as well. toJson writes the same layout back, and sameContent compares the
 * displayable fields.
 */
package app.ui;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.codec.HexCodec;

/**
 * Validated cinema feed, optionally parsed from a signed manifest.
 */
public final class CinemaFeed {
    public final long revision;
    public final long movieId;
    public final String contentDate;
    public final String publishedAt;
    public final String title;
    public final String overview;
    public final String summary;
    public final double rating;
    public final long voteCount;
    public final String sourceUrl;
    public final String imagePath;
    public final String imageSha256;
    public final long imageBytes;
    public final int year;
    /**
     * Set only by parseSigned, to a clone of the signed envelope bytes.
     */
    public byte[] rawManifest;

    /**
     * Copies every field except rawManifest, which stays null on the copy.
     */
    public CinemaFeed(CinemaFeed other) {
        revision = other.revision;
        movieId = other.movieId;
        contentDate = other.contentDate;
        publishedAt = other.publishedAt;
        title = other.title;
        overview = other.overview;
        summary = other.summary;
        rating = other.rating;
        voteCount = other.voteCount;
        sourceUrl = other.sourceUrl;
        imagePath = other.imagePath;
        imageSha256 = other.imageSha256;
        imageBytes = other.imageBytes;
        year = other.year;
    }

    /**
     * Each check throws before later fields are read, so a partly valid document never yields an
     * object; missing keys or wrong JSON container types raise JSONException from the getters.
     */
    public CinemaFeed(JSONObject root) throws IOException, JSONException {
        if (readLong(root, "schema_version") != 1) {
            throw new IOException("Unsupported cinema feed");
        }
        revision = readLong(root, "revision");
        // The upper bound 9007199254740991 equals 2^53 − 1, the largest integer a double
        // represents exactly.
        if (revision < 1 || revision > 9007199254740991L) {
            throw new IOException("Invalid cinema revision");
        }
        contentDate = readText(10, "content_date", root);
        validateDate(contentDate);
        if (!"Asia/Shanghai".equals(root.getString("timezone"))) {
            throw new IOException("Invalid cinema timezone");
        }
        publishedAt = readText(40, "published_at", root);
        // The pattern fixes the shape: whole seconds, an optional fraction of 1 to 6 digits, then
        // Z or a ±HH:MM offset, so a value ending in .123+08:00 passes.
        if (!publishedAt.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,6})?(Z|[+-][0-9]{2}:[0-9]{2})")) {
            throw new IOException("Invalid cinema timestamp");
        }
        // The pattern checks only digits, so the calendar date and then the clock part are checked
        // separately; the non-lenient parser rejects hour 24 or minute 60, and the index check
        // requires all 19 characters to be consumed.
        validateDate(publishedAt.substring(0, 10));
        SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        timestamp.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        if (timestamp.parse(publishedAt.substring(0, 19), position) == null || position.getIndex() != 19) {
            throw new IOException("Invalid cinema timestamp");
        }
        // For a numeric offset the pattern guarantees that the last six characters are ±HH:MM, so
        // the hours sit at length−5 to length−3 and the minutes in the last two; +08:00 gives 8
        // and 0 and passes, while +24:00 fails.
        if (!publishedAt.endsWith("Z") && (Integer.parseInt(publishedAt.substring(publishedAt.length() - 5, publishedAt.length() - 3)) > 23
                || Integer.parseInt(publishedAt.substring(publishedAt.length() - 2)) > 59)) {
            throw new IOException("Invalid cinema timezone offset");
        }
        JSONObject movie = root.getJSONObject("movie");
        JSONObject image = root.getJSONObject("image");
        JSONObject rating = movie.getJSONObject("rating");
        // The provider, text locale and rating provider must equal these exact strings.
        if (!"tmdb".equals(movie.getString("provider"))
                || !"zh-CN".equals(movie.getString("text_locale"))
                || !"TMDB".equals(rating.getString("provider"))) {
            throw new IOException("Invalid cinema provider");
        }
        movieId = readLong(movie, "id");
        long parsedYear = readLong(movie, "year");
        if (movieId < 1 || parsedYear < 1800 || parsedYear > 2200) {
            throw new IOException("Invalid cinema identity");
        }
        year = (int) parsedYear;
        title = readText(100, "title", movie);
        overview = readText(4000, "overview", movie);
        summary = readText(120, "summary", movie);
        // Title, overview and summary must each contain at least one character in U+3400–U+9FFF,
        // the CJK ideograph blocks, so text made only of Latin letters fails.
        if (!Pattern.compile("[\\u3400-\\u9fff]").matcher(title).find()
                || !Pattern.compile("[\\u3400-\\u9fff]").matcher(overview).find()
                || !Pattern.compile("[\\u3400-\\u9fff]").matcher(summary).find()) {
            throw new IOException("Cinema requires Chinese text");
        }
        sourceUrl = movie.getString("source_url");
        // The attribution must be exactly the fixed movie-page prefix followed by movieId.
        if (!sourceUrl.equals("https://www.themoviedb.org/movie/" + movieId)) {
            throw new IOException("Invalid cinema attribution");
        }
        Object ratingValue = rating.get("value");
        if (!(ratingValue instanceof Number)) {
            throw new IOException("Invalid cinema rating");
        }
        this.rating = ((Number) ratingValue).doubleValue();
        voteCount = readLong(rating, "vote_count");
        if (Double.isNaN(this.rating) || Double.isInfinite(this.rating)
                || this.rating < 0 || this.rating > 10 || voteCount < 0) {
            throw new IOException("Invalid cinema rating");
        }
        imageSha256 = readText(64, "sha256", image);
        imagePath = image.getString("path");
        imageBytes = readLong(image, "bytes");
        // The image path follows entirely from movieId and the hash, so movie 42 with hash h must
        // be images/42/h.jpg; the image must be exactly 1920×1080 and between 1 byte and 2 MiB
        // (2097152).
        if (!imageSha256.matches("[a-f0-9]{64}")
                || !imagePath.equals("images/" + movieId + "/" + imageSha256 + ".jpg")
                || readLong(image, "width") != 1920
                || readLong(image, "height") != 1080
                || imageBytes < 1 || imageBytes > 2097152L) {
            throw new IOException("Invalid cinema image");
        }
    }

    /**
     * Gives callers a single checked failure type: JSONException and any RuntimeException raised
     * while reading fields become IOException that carries the cause.
     */
    public static CinemaFeed parse(JSONObject root) throws IOException {
        try {
            return new CinemaFeed(root);
        } catch (JSONException failure) {
            throw new IOException("Invalid cinema feed", failure);
        } catch (RuntimeException failure) {
            throw new IOException("Invalid cinema feed", failure);
        }
    }

    /**
     * Envelope checks run in order: a 256 KiB size cap before any decoding, a key id match, then
     * signature verification over the hex-decoded payload bytes. Only a verified payload is parsed
     * and checked.
     */
    public static CinemaFeed parseSigned(byte[] rawManifest, byte[] publicKey) throws IOException {
        if (rawManifest.length > 256 * 1024) {
            throw new IOException("Cinema manifest too large");
        }
        try {
            JSONObject envelope = new JSONObject(new String(rawManifest, Charsets.UTF8));
            if (!"quiettv-cinema-1".equals(envelope.getString("keyId"))) {
                throw new IOException("Unknown cinema signing key");
            }
            byte[] payload = HexCodec.decode(envelope.getString("payload"));
            byte[] signature = HexCodec.decode(envelope.getString("signature"));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            // The key must be an X.509 encoded RSA public key; a malformed key raises
            // GeneralSecurityException, which is rethrown as IOException.
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(publicKey)));
            verifier.update(payload);
            if (!verifier.verify(signature)) {
                throw new IOException("Cinema signature verification failed");
            }
            CinemaFeed feed = parse(new JSONObject(new String(payload, Charsets.UTF8)));
            // Cloning stops later changes to the caller's array from altering the stored manifest.
            feed.rawManifest = rawManifest.clone();
            return feed;
        } catch (JSONException | GeneralSecurityException | RuntimeException failure) {
            throw new IOException("Invalid signed cinema feed", failure);
        }
    }

    /**
     * Writes the constructor's layout and fills in the constants it requires (schema version 1,
     * timezone, providers, locale, 1920×1080), so a feed built by the constructor serialises to a
     * document the constructor accepts again.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("schema_version", 1)
                .put("revision", revision)
                .put("content_date", contentDate)
                .put("timezone", "Asia/Shanghai")
                .put("published_at", publishedAt)
                .put("movie", new JSONObject()
                        .put("provider", "tmdb")
                        .put("id", movieId)
                        .put("title", title)
                        .put("year", year)
                        .put("overview", overview)
                        .put("summary", summary)
                        .put("text_locale", "zh-CN")
                        .put("rating", new JSONObject()
                                .put("provider", "TMDB")
                                .put("value", rating)
                                .put("vote_count", voteCount))
                        .put("source_url", sourceUrl))
                .put("image", new JSONObject()
                        .put("path", imagePath)
                        .put("width", 1920)
                        .put("height", 1080)
                        .put("bytes", imageBytes)
                        .put("sha256", imageSha256));
    }

    /**
     * Ignores revision, sourceUrl, imagePath and rawManifest, so a feed republished with a higher
     * revision but the same movie data compares equal. The rating uses exact double equality.
     */
    public final boolean sameContent(CinemaFeed other) {
        return other != null
                && movieId == other.movieId
                && year == other.year
                && voteCount == other.voteCount
                && rating == other.rating
                && imageBytes == other.imageBytes
                && contentDate.equals(other.contentDate)
                && publishedAt.equals(other.publishedAt)
                && title.equals(other.title)
                && overview.equals(other.overview)
                && summary.equals(other.summary)
                && imageSha256.equals(other.imageSha256);
    }


    /**
     * Requires exactly yyyy-MM-dd digits and a real calendar day; non-lenient parsing rejects
     * month 13 or day 30 of February.
     */
    public static void validateDate(String value) throws IOException {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        parser.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || parser.parse(value, position) == null
                || position.getIndex() != value.length()) {
            throw new IOException("Invalid cinema date");
        }
    }

    /**
     * Accepts only values that org.json stored as Integer or Long, so fractional numbers, numeric
     * strings and booleans are rejected rather than coerced.
     */
    public static long readLong(JSONObject json, String key) throws IOException, JSONException {
        Object value = json.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("Invalid cinema integer");
        }
        return ((Number) value).longValue();
    }

    /**
     * Returns the string unchanged if it is not blank and holds at most maxLength UTF-16 units;
     * whitespace-only text, over-long text or a non-string value throws.
     */
    public static String readText(int maxLength, String key, JSONObject json)
            throws IOException, JSONException {
        Object value = json.get(key);
        if (!(value instanceof String)) {
            throw new IOException("Invalid cinema text");
        }
        String text = (String) value;
        if (text.trim().isEmpty() || text.length() > maxLength) {
            throw new IOException("Invalid cinema text");
        }
        return text;
    }
}
