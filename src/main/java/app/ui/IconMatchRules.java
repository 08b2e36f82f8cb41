/*
 * Builds lookup tables from a JSON rule document that map normalized app names and package names
 * to icon ids, and answers whether a set of candidate ids allows automatic icon matching. load
 * reads the bundled asset and parses it. When the icon manifest carries its own rules, load builds
 * those too and merges in the bundled aliases and packages, but only for ids the manifest rules
 * define. The constructor validates every item before filling the maps. Both the constructor and
 * mergeFrom add aliases through addAlias, which keeps the alias, compact-name and per-id maps in
 * step.
 */
package app.ui;

import android.content.Context;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IconMatchRules {

    public static final String[] VERSION_WORDS = {"电视版", "tv版", "安卓版", "客户端", "极速版", "国际版", "最新版", "纯净版", "版本",
            "androidtv", "international", "edition", "version", "stable", "beta", "lite", "next", "版", "tv", "hd"};
    /**
     * Normalized alias to the insertion-ordered set of icon ids that claim it; one alias can lead
     * to several ids.
     */
    public final LinkedHashMap idsByNormalizedAlias = new LinkedHashMap();
    /**
     * Package name to the set of icon ids listed for it; package names are stored as given, not
     * normalized.
     */
    public final HashMap idsByPackage = new HashMap();
    /**
     * Compact alias (the normalized alias reduced to letters and digits) to icon ids.
     */
    public final HashMap idsByCompactName = new HashMap();
    /**
     * Reverse of idsByCompactName: icon id to its compact aliases.
     */
    public final LinkedHashMap compactNamesById = new LinkedHashMap();
    /**
     * Icon id to its autoMatch flag; its key set is also the set of ids this rule set knows, which
     * the constructor and mergeFrom check against.
     */
    public final HashMap autoMatchById = new HashMap();
    public final int revision;

    public IconMatchRules(JSONObject doc, IconPackManifest iconManifest) throws IOException, JSONException {
        boolean ok = false;
        // Only format version 1 is accepted, and the revision must be at least 1.
        if (doc.getInt("version") == 1 && doc.getInt("revision") >= 1) {
            ok = true;
        }
        if (!ok) {
            throw new IOException("图标匹配规则版本无效");
        }
        revision = doc.getInt("revision");
        JSONArray entries = doc.getJSONArray("items");
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            String iconId = entry.getString("id");
            // An id must start with a lowercase letter followed by up to 47 lowercase letters,
            // digits or hyphens (1 to 48 characters in all); a repeated id, or an autoMatch that
            // is not a JSON boolean such as the string "true", rejects the whole document.
            if (!iconId.matches("[a-z][a-z0-9-]{0,47}") || autoMatchById.containsKey(iconId) || !(entry.get("autoMatch") instanceof Boolean)) {
                throw new IOException("图标匹配身份无效");
            }
            autoMatchById.put(iconId, entry.getBoolean("autoMatch"));
            // Both arrays are required; getJSONArray throws JSONException when either is missing,
            // and load turns that into an IOException.
            JSONArray aliases = entry.getJSONArray("aliases");
            JSONArray packages = entry.getJSONArray("packages");
            for (int aliasIndex = 0; aliasIndex < aliases.length(); aliasIndex++) {
                String alias = aliases.getString(aliasIndex);
                // An alias longer than 100 characters, or one that normalizes to nothing such as
                // all spaces, rejects the document.
                if (alias.length() > 100 || normalizeName(alias).isEmpty()) {
                    throw new IOException("图标别名无效");
                }
                addAlias(alias, iconId);
            }
            for (int packageIndex = 0; packageIndex < packages.length(); packageIndex++) {
                String packageName = packages.getString(packageIndex);
                if (!CoverStore.isValidAppId(packageName)) {
                    throw new IOException("图标匹配包名无效");
                }
                addToSetMap(idsByPackage, packageName, iconId);
            }
        }
        List<IconSet> icons = (List<IconSet>) iconManifest.icons;
        // Icon sets from the manifest add their display name and English name as aliases, but only
        // for ids that appear in this document's items.
        for (IconSet set : icons) {
            String setId = set.id;
            if (autoMatchById.containsKey(setId)) {
                addAlias(set.name, setId);
                addAlias(set.englishName, setId);
            }
        }
    }

    /**
     * The flag is true only for exactly one id whose autoMatch is true: {"a"} with autoMatch true
     * gives true, while two ids, or one id with no rule, give false.
     */
    public final IconMatch match(String name, java.util.Set ids) {
        int size = ids.size();
        boolean hasExactOneAuto = false;
        if (size == 1) {
            Boolean permission = Boolean.TRUE;
            Object picked = ids.iterator().next();
            if (permission.equals(autoMatchById.get(picked))) {
                hasExactOneAuto = true;
            }
        }
        return new IconMatch(ids, hasExactOneAuto, name);
    }

    // True when the text holds a character from the CJK ideograph ranges.
    public static boolean containsCjk(String text) {
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if (current >= '\u3400' && current <= '\u9fff') {
                return true;
            }
        }
        return false;
    }

    public static String normalizeName(String name) {
        // A null name is treated as empty and yields "".
        String input = name == null ? "" : name;
        // NFKC folds compatibility forms such as full-width letters into their ordinary forms
        // before lowercasing; whitespace and Unicode separators are then removed, so " Foo  Bar "
        // becomes "foobar".
        String raw = Normalizer.normalize(input, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\s\\p{Z}]+", "");
        StringBuilder result = new StringBuilder(raw.length());
        for (int index = 0; index < raw.length(); index++) {
            char current = raw.charAt(index);
            // Pairs of traditional and simplified characters; a traditional one is replaced by its partner.
            int mapping = "\u611b\u7231\u8996\u89c6\u983b\u9891\u904a\u6e38\u6232\u620f\u9ad4\u4f53\u7db2\u7f51\u96f2\u4e91\u807d\u542c\u96fb\u7535\u8166\u8111\u9f8d\u9f99\u9a30\u817e\u8a0a\u8baf\u512a\u4f18\u85dd\u827a\u6a02\u4e50\u98db\u98de\u99ac\u9a6c\u8c9d\u8d1d\u5834\u573a\u7576\u5f53\u96de\u9e21\u83ef\u534e\u5bf6\u5b9d\u76e4\u76d8\u8a2d\u8bbe\u5099\u5907\u61c9\u5e94\u8cc7\u8d44\u50b3\u4f20\u5716\u56fe\u6a19\u6807\u5eab\u5e93\u5009\u4ed3\u6b78\u5f52\u87fb\u8681\u879e\u8682\u6bbc\u58f3\u7d05\u7ea2\u7d1a\u7ea7\u5c0b\u5bfb\u55f6\u54d4\u9b25\u6597\u9b5a\u9c7c\u64ec\u62df\u5287\u5267\u5225\u522b\u5695\u565c\u570b\u56fd\u969b\u9645\u6975\u6781\u7c21\u7b80\u6f54\u6d01"
                    .indexOf(current);
            // indexOf returns the first position found; an even position marks the first character
            // of a pair and is swapped for the one after it, while an odd position is left as it
            // is.
            if (mapping >= 0 && mapping % 2 == 0) {
                mapping++;
                current = "\u611b\u7231\u8996\u89c6\u983b\u9891\u904a\u6e38\u6232\u620f\u9ad4\u4f53\u7db2\u7f51\u96f2\u4e91\u807d\u542c\u96fb\u7535\u8166\u8111\u9f8d\u9f99\u9a30\u817e\u8a0a\u8baf\u512a\u4f18\u85dd\u827a\u6a02\u4e50\u98db\u98de\u99ac\u9a6c\u8c9d\u8d1d\u5834\u573a\u7576\u5f53\u96de\u9e21\u83ef\u534e\u5bf6\u5b9d\u76e4\u76d8\u8a2d\u8bbe\u5099\u5907\u61c9\u5e94\u8cc7\u8d44\u50b3\u4f20\u5716\u56fe\u6a19\u6807\u5eab\u5e93\u5009\u4ed3\u6b78\u5f52\u87fb\u8681\u879e\u8682\u6bbc\u58f3\u7d05\u7ea2\u7d1a\u7ea7\u5c0b\u5bfb\u55f6\u54d4\u9b25\u6597\u9b5a\u9c7c\u64ec\u62df\u5287\u5267\u5225\u522b\u5695\u565c\u570b\u56fd\u969b\u9645\u6975\u6781\u7c21\u7b80\u6f54\u6d01"
                        .charAt(mapping);
            }
            result.append(current);
        }
        return result.toString();
    }

    public static IconMatchRules load(Context context, IconPackManifest iconManifest) throws IOException {
        try {
            InputStream file = context.getAssets().open("icon-library/matches.json");
            Throwable errors = null;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                Throwable out = null;
                try {
                    // The asset is read in 4096-byte chunks.
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = file.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        // The size is checked before each write, so the buffer never grows past
                        // 262144 bytes (256 KiB); with 260000 bytes held, a further 4096-byte read
                        // makes 264096 and fails.
                        if (bytes.size() + read > 262144) {
                            throw new IOException("图标匹配规则过大");
                        }
                        bytes.write(buffer, 0, read);
                    }
                    // The bundled rules are always parsed and validated, even when the manifest
                    // supplies its own.
                    IconMatchRules base = new IconMatchRules(new JSONObject(bytes.toString("UTF-8")), iconManifest);
                    JSONObject patchJson = iconManifest.matches;
                    if (patchJson == null) {
                        return base;
                    }
                    // Manifest rules form the result; the bundled aliases and packages are added
                    // only for ids the manifest rules define, so ids found only in the bundled
                    // file are dropped.
                    IconMatchRules updated = new IconMatchRules(patchJson, iconManifest);
                    updated.mergeFrom(base);
                    return updated;
                } catch (Throwable err) {
                    out = err;
                    throw err;
                } finally {
                    if (bytes != null) {
                        // A close failure after an earlier error is attached to it as suppressed,
                        // so the first error is the one that propagates.
                        if (out != null) {
                            try {
                                bytes.close();
                            } catch (Throwable halfClosed) {
                                out.addSuppressed(halfClosed);
                            }
                        } else {
                            bytes.close();
                        }
                    }
                }
            } catch (Throwable err) {
                errors = err;
                throw err;
            } finally {
                if (file != null) {
                    if (errors != null) {
                        try {
                            file.close();
                        } catch (Throwable closed) {
                            errors.addSuppressed(closed);
                        }
                    } else {
                        file.close();
                    }
                }
            }
        } catch (JSONException error) {
            throw new IOException("图标匹配规则无法读取", error);
        }
    }

    public final void addAlias(String alias, String iconId) {
        String compactAlias;
        // For example, "Foo-TV!" normalizes to "foo-tv!", is stored whole in idsByNormalizedAlias,
        // and compacts to "footv" for the two compact maps.
        String normalized = normalizeName(alias);
        compactAlias = normalized.replaceAll("[^\\p{L}\\p{N}]", "");
        addToSetMap(idsByNormalizedAlias, normalized, iconId);
        // An alias with no letters or digits, such as "+++", is stored only under its normalized
        // form.
        if (!compactAlias.isEmpty()) {
            addToSetMap(idsByCompactName, compactAlias, iconId);
            addToSetMap(compactNamesById, iconId, compactAlias);
        }
    }

    /**
     * Creates an insertion-ordered set the first time a key is used, and adding a value already
     * present changes nothing. Both the HashMap and LinkedHashMap fields fit here, since
     * LinkedHashMap extends HashMap.
     */
    public static void addToSetMap(HashMap sets, String key, String value) {
        Set values = (Set) sets.get(key);
        if (values == null) {
            values = new LinkedHashSet();
            sets.put(key, values);
        }
        values.add(value);
    }

    /**
     * Copies another rule set's aliases and packages into this one, skipping any id missing from
     * this object's autoMatchById; the autoMatch flags and the revision stay this object's own.
     */
    public final void mergeFrom(IconMatchRules updated) {
        HashMap currentAuto;
        for (Map.Entry entry : (Set<Map.Entry>) updated.idsByNormalizedAlias.entrySet()) {
            Iterator ids = ((Set) entry.getValue()).iterator();
            while (ids.hasNext()) {
                String iconId = (String) ids.next();
                currentAuto = autoMatchById;
                if (currentAuto.containsKey(iconId)) {
                    // The copied key is already normalized, but going through addAlias also
                    // refills the compact maps for it.
                    addAlias((String) entry.getKey(), iconId);
                }
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) updated.idsByPackage.entrySet()) {
            Iterator ids = ((Set) entry.getValue()).iterator();
            while (ids.hasNext()) {
                String iconId = (String) ids.next();
                currentAuto = autoMatchById;
                if (currentAuto.containsKey(iconId)) {
                    addToSetMap(idsByPackage, (String) entry.getKey(), iconId);
                }
            }
        }
    }

}
