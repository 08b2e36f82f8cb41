/*
 * Keeps phone-pairing data in SharedPreferences: a hostname under "hostname" and, under "browser",
 * an optional "link=" entry plus one SHA-256 hex hash per issued token, separated by newlines. The
 * constructor loads both. addToken returns a fresh random token and keeps only its hash, so
 * matchesAny must hash what a client presents before comparing. Every mutating method calls
 * persist first and changes memory only after the commit succeeds, so a failed save leaves the
 * in-memory state as it was. All public instance methods except persist synchronize on the store.
 */
package app.ui;

import android.content.SharedPreferences;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class PairingStore {
    public static final Pattern HASH_PATTERN = Pattern.compile("[a-f0-9]{64}");
    public final AppNameStore store;
    public String hostname;
    public String linkedHash = "";
    public final LinkedHashSet<String> hashes = new LinkedHashSet<>();

    public PairingStore(AppNameStore store) {
        this.store = store;
        SharedPreferences prefs = store.prefs;
        hostname = prefs.getString("hostname", "");
        for (String item : prefs.getString("browser", "").split("\\n")) {
            // Lines that match neither form are dropped; an empty preference splits to a single
            // empty string, which matches nothing.
            if (item.matches("[a-f0-9]{64}")) hashes.add(item);
            else if (item.matches("link=[a-f0-9]{64}")) linkedHash = item.substring(5);
        }
    }

    public static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(TextEncoding.CHARSET));
            StringBuilder out = new StringBuilder(digest.length * 2);
            String hex = "0123456789abcdef";
            for (byte b : digest) {
                int value = b & 0xff;
                // Each byte yields two lowercase hex digits, high nibble first: byte 0xA7 gives
                // value 167, 167>>>4 = 10 gives 'a', 167&15 = 7 gives '7'.
                out.append(hex.charAt(value >>> 4)).append(hex.charAt(value & 15));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
    
    public static String newRandomHex() {
        // 32 random bytes become 64 lowercase hex characters, the same shape HASH_PATTERN accepts.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte value : bytes)
            out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    public synchronized boolean matchesAny(String token) {
        boolean matched = false;
        // The raw token must itself be 64 lowercase hex characters, as newRandomHex produces;
        // anything else, or null, is rejected before hashing.
        if (token != null && HASH_PATTERN.matcher(token).matches()) {
            byte[] supplied = sha256Hex(token).getBytes(TextEncoding.CHARSET);
            // The loop never stops early, so every stored hash is compared with
            // MessageDigest.isEqual.
            for (String hash : hashes)
                matched |= MessageDigest.isEqual(supplied, hash.getBytes(TextEncoding.CHARSET));
        }
        return matched;
    }

    public synchronized boolean matchesLink(String value) {
        // Unlike tokens, the link value is compared as-is with no hashing; an empty linkedHash
        // never matches.
        return value != null && value.matches("[a-f0-9]{64}")
                && !linkedHash.isEmpty()
                && MessageDigest.isEqual(value.getBytes(TextEncoding.CHARSET),
                linkedHash.getBytes(TextEncoding.CHARSET));
    }

    public synchronized String ensureLink() throws IOException {
        if (linkedHash.isEmpty()) {
            String value = newRandomHex();
            persist(value, hashes);
            linkedHash = value;
        }
        return linkedHash;
    }

    public synchronized String ensureHostname() throws IOException {
        if (hostname.isEmpty()) {
            // Prefix plus the first 12 hex characters of a random value; the caller always gets it
            // with ".local" appended.
            String value = "quiettv-" + newRandomHex().substring(0, 12);
            if (!store.prefs.edit().putString("hostname", value).commit())
                throw new IOException("手机配对信息保存失败，请重试");
            hostname = value;
        }
        return hostname + ".local";
    }

    public synchronized String addToken() throws IOException {
        String token = newRandomHex();
        String hash = sha256Hex(token);
        // The copy is what gets saved, so hashes only gains the entry after the commit succeeds.
        LinkedHashSet<String> next = new LinkedHashSet<>(hashes);
        next.add(hash);
        persist(linkedHash, next);
        hashes.add(hash);
        return token;
    }

    public synchronized boolean hasTokens() {
        return !hashes.isEmpty();
    }

    public synchronized void resetTokens() throws IOException {
        String value = newRandomHex();
        // A reset issues a new link value and drops every token hash in a single commit.
        persist(value, Collections.emptySet());
        linkedHash = value;
        hashes.clear();
    }

    /**
     * Not synchronized itself; it is only called from the synchronized methods above. Link L and
     * hashes h1, h2 are stored as "link=L\nh1\nh2". commit is synchronous, and a false result
     * becomes an IOException.
     */
    public void persist(String link, Set<String> tokenHashes) throws IOException {
        StringBuilder next = new StringBuilder();
        if (!link.isEmpty()) next.append("link=").append(link);
        for (String hash : tokenHashes) {
            if (next.length() > 0) next.append('\n');
            next.append(hash);
        }
        String value = next.toString();
        if (!store.prefs.edit().putString("browser", value).commit())
            throw new IOException("手机配对信息保存失败，请重试");
    }
}
