/*
 * Holds a parsed icon pack: its icon sets, the styles they use and optional match rules, with the
 * lists exposed unmodifiable and the rules as raw JSON. The JSON constructor checks limits,
 * uniqueness and cross references before keeping anything. parseSigned adds an RSA signature check
 * and a minimum revision on top of it, merge combines a remote and a bundled manifest, and load
 * returns the manifest held by IconLibrary once its init task finishes. The static tables fix the
 * known style ids, shapes and display modes, and style names fall back to the built-in table when
 * a manifest has no entry.
 */
package app.ui;

import android.content.Context;

import java.util.Collections;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutionException;

import app.codec.HexCodec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IconPackManifest {
    public final int version;
    public final int revision;
    public final List icons;
    public final JSONObject matches;
    public final List styles;
    public static final String[] styleIds = {"apple", "google", "flat", "skeuo", "soft", "3d", "pixel"};

    public static final String[] shapes = {"rectangle", "circle", "square"};

    public static final String[] labelModes = {"text", "icon", "transparent"};

    public static final String[] iconModes = {"icon", "transparent"};

    /**
     * Assembles a manifest from parts already validated, as merge does; the version is fixed at 2
     * and the lists are wrapped, not checked again.
     */
    public IconPackManifest(int revision, ArrayList icons, JSONObject jsonObject, ArrayList styles) {
        super();
        this.version = 2;
        this.revision = revision;
        this.icons = Collections.unmodifiableList(icons);
        this.matches = jsonObject;
        this.styles = Collections.unmodifiableList(styles);
    }

    public IconPackManifest(JSONObject jsonObject) throws IOException, JSONException {
        super();
        this.version = jsonObject.getInt("version");
        this.revision = jsonObject.getInt("revision");
        // Version must be 1 or 2 and revision at least 1; anything else is rejected before the
        // items are read.
        if (version != 1 && version != 2 || revision < 1) {
            throw new IOException("\u56fe\u6807\u7d20\u6750\u7248\u672c\u4e0d\u652f\u6301");
        }
        ArrayList list = new ArrayList();
        HashSet hashSet = new HashSet();
        JSONArray jSONArray = jsonObject.getJSONArray("items");
        // At most 1024 items are accepted.
        if (jSONArray.length() > 1024) {
            throw new IOException("\u56fe\u6807\u7d20\u6750\u6570\u91cf\u8fc7\u591a");
        }
        for (int index = 0; index < jSONArray.length(); index++) {
            IconSet set = new IconSet(jSONArray.getJSONObject(index));
            // Uniqueness is by style and id together: "flat:tv" twice is rejected, while "flat:tv"
            // and "pixel:tv" may coexist.
            if (!hashSet.add(set.style + ':' + set.id)) {
                throw new IOException("\u56fe\u6807\u7d20\u6750\u91cd\u590d");
            }
            list.add(set);
        }
        this.icons = Collections.unmodifiableList(list);
        JSONArray jSONArray2;
        if (jsonObject.has("styles")) {
            jSONArray2 = jsonObject.getJSONArray("styles");
        } else {
            jSONArray2 = null;
        }

        // Collects the styles that icons actually use, in first-seen order; this order drives the
        // fallback style list below.
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        Iterator iterator = this.icons.iterator();

        while (iterator.hasNext()) {
            IconSet set2 = (IconSet)iterator.next();
            linkedHashSet.add(set2.style);
        }

        ArrayList list2 = new ArrayList();
        HashSet hashSet2 = new HashSet();
        if (jSONArray2 != null) {
            // When styles are given there may be at most 64, each id once; a defined style that no
            // icon uses is dropped, and a used style with no definition fails the whole manifest.
            if (jSONArray2.length() > 64) {
                throw new IOException("\u56fe\u6807\u98ce\u683c\u6570\u91cf\u8fc7\u591a");
            }

            int i;
            for (i = 0; i < jSONArray2.length(); ++i) {
                JSONObject jSONObject = jSONArray2.getJSONObject(i);
                IconStyle style = new IconStyle(jSONObject.getString("id"), jSONObject.getString("name"), jSONObject.getString("nameEn"));
                String style_type = style.type;
                if (!hashSet2.add(style_type)) {
                    throw new IOException("\u56fe\u6807\u98ce\u683c\u91cd\u590d");
                }

                if (linkedHashSet.contains(style_type)) {
                    list2.add(style);
                }
            }

            if (!hashSet2.containsAll(linkedHashSet)) {
                throw new IOException("\u56fe\u6807\u7f3a\u5c11\u98ce\u683c\u5b9a\u4e49");
            }
        } else {
            // Without a styles array, each used style takes its names from localizedStyleName, so
            // an id outside styleIds keeps the id itself as both names.
            for (Iterator iterator2 = linkedHashSet.iterator(); iterator2.hasNext(); ) {
                String styleId = (String)iterator2.next();
                list2.add(new IconStyle(styleId, localizedStyleName(styleId, true), localizedStyleName(styleId, false)));
            }
        }

        this.styles = Collections.unmodifiableList(list2);
        this.matches = jsonObject.has("matches") ? jsonObject.getJSONObject("matches") : null;
        // Match rules are accepted only in version 2, and their autoMatchById keys must equal the
        // set of icon ids exactly, with no id extra or missing.
        if (matches != null) {
            if (version != 2) {
                throw new IOException("本地图标目录不支持在线匹配规则");
            } else {
                IconMatchRules iconMatchRules = new IconMatchRules(matches, this);
                HashSet hashSet3 = new HashSet();
                Iterator iterator3 = icons.iterator();

                while(iterator3.hasNext()) {
                    IconSet set3 = (IconSet)iterator3.next();
                    // Only the id is collected, so one id under several styles counts once.
                    hashSet3.add(set3.id);
                }

                if (!iconMatchRules.autoMatchById.keySet().equals(hashSet3)) {
                    throw new IOException("在线匹配规则与图库主题不一致");
                }
            }
        }
    }

    public static boolean contains(String value, String[] options) {
        return Arrays.asList(options).contains(value);
    }

    /**
     * Accepts 1 to 48 characters: a lowercase letter or digit first, then lowercase letters,
     * digits or hyphens; "tv-1" passes, "-tv" and "TV" fail, and null gives false.
     */
    public static boolean isValidId(String id) {
        if (id != null) {
            return id.matches("[a-z0-9][a-z0-9-]{0,47}");
        } else {
            return false;
        }
    }

    public static String localizedStyleName(String id, boolean useChinese) {
        // Both name arrays follow the order of styleIds, so the index found there selects the
        // name; e.g. "flat" is index 2. An unknown id is returned unchanged.
        String[] names = useChinese
                ? new String[]{"苹果风格", "谷歌风格", "扁平化", "拟物化", "轻拟物", "3D 风格", "像素风格"}
                : new String[]{"Apple", "Google", "Flat", "Skeuomorphic", "Soft", "3D", "Pixel"};
        int styleIndex = Arrays.asList(styleIds).indexOf(id);
        return styleIndex < 0 ? id : names[styleIndex];
    }

    /**
     * Only "rectangle" gets the text label mode; every other shape, including null, gets
     * iconModes.
     */
    public static String[] modesForShape(String shape) {
        if ("rectangle".equals(shape)) {
            return labelModes;
        }
        return iconModes;
    }

    // Icons from the first manifest replace same-keyed bundled ones; bundled styles win over its styles.
    public static IconPackManifest merge(IconPackManifest remote, IconPackManifest bundled) {
        IconPackManifest result;
        // With no bundled manifest the remote one is returned as it is; otherwise remote must be
        // non-null.
        if (bundled == null) {
            result = remote;
        } else {
            // Bundled keys go in first and keep their order; putting an existing key into a
            // LinkedHashMap keeps its position, so only new remote keys are appended.
            LinkedHashMap iconMap = new LinkedHashMap();
            ListIterator bundledIcons = bundled.icons.listIterator();

            IconSet icon;
            while (bundledIcons.hasNext()) {
                icon = (IconSet)bundledIcons.next();
                iconMap.put(icon.style + ':' + icon.id, icon);
            }

            Iterator iterator6 = remote.icons.iterator();

            IconSet set2;
            while (iterator6.hasNext()) {
                set2 = (IconSet)iterator6.next();
                iconMap.put(set2.style + ':' + set2.id, set2);
            }

            LinkedHashMap style_info_map = new LinkedHashMap();
            Iterator iterator7 = bundled.styles.iterator();

            while (iterator7.hasNext()) {
                IconStyle iconStyle = (IconStyle)iterator7.next();
                style_info_map.put(iconStyle.type, iconStyle);
            }

            iterator7 = remote.styles.iterator();

            while (iterator7.hasNext()) {
                IconStyle iconStyle = (IconStyle)iterator7.next();
                if (!style_info_map.containsKey(iconStyle.type)) {
                    style_info_map.put(iconStyle.type, iconStyle);
                }
            }

            // The result takes the higher revision and always the bundled match rules, even when
            // the remote manifest has its own.
            result = new IconPackManifest(
                    Math.max(remote.revision, bundled.revision),
                    new ArrayList(iconMap.values()),
                    bundled.matches,
                    new ArrayList(style_info_map.values())
            );
        }

        return result;
    }

    /**
     * Blocks until the library's init task finishes; an interrupt restores the thread's interrupt
     * flag before InterruptedIOException is thrown, and a failed task is rethrown as IOException
     * with its cause.
     */
    public static IconPackManifest load(Context context) throws IOException {
        IconLibrary library = IconLibrary.getInstance(context);

        try {
            library.initTask.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("图标库读取已中断");
        } catch (ExecutionException e) {
            throw new IOException("图标素材无法读取", e.getCause());
        }

        // lastRequest is read under the library's own lock.
        synchronized (library) {
            return library.lastRequest;
        }
    }

    public static IconPackManifest parseSigned(byte[] data, byte[] publicKey, int minRevision) throws IOException {
        String KEY_ID = "quiettv-icons-1";
        try {
            // Input over 2097152 bytes is rejected before any parsing.
            if (data.length > 2097152) {
                throw new IOException("图标清单过大");
            }
            // The envelope carries a key id plus payload and signature as hex; the key id must
            // equal the fixed constant.
            JSONObject signedData = new JSONObject(new String(data, "UTF-8"));
            final String keyId = signedData.getString("keyId");
            if (!KEY_ID.equals(keyId)) {
                throw new IOException("图标签名密钥无效");
            }
            byte[] payload = HexCodec.decode(signedData.getString("payload"));
            final byte[] signature = HexCodec.decode(signedData.getString("signature"));
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
            // The signature is checked with SHA256withRSA over the decoded payload bytes, using
            // the X.509-encoded public key; the payload is parsed only after it verifies.
            verifier.update(payload);
            if (!verifier.verify(signature)) {
                throw new IOException("图标清单签名验证失败");
            }
            final IconPackManifest v2Manifest = new IconPackManifest(new JSONObject(new String(payload, "UTF-8")));
            // A signed manifest must be version 2 and not older than minRevision, so a validly
            // signed earlier revision is still refused.
            if (v2Manifest.version != 2 || v2Manifest.revision < minRevision) {
                throw new IOException("图标清单版本已过期");
            }
            return v2Manifest;
        } catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
            throw new IOException("图标清单无法验证", e);
        }
    }

    /**
     * Ids come back in the order of styles.
     */
    public final String[] getStyleIds() {
        String[] ids = new String[this.styles.size()];

        for(int i = 0; i < ids.length; ++i) {
            ids[i] = ((IconStyle)this.styles.get(i)).type;
        }

        return ids;
    }

    /**
     * Uses the manifest's own style when one matches, its name for Chinese and its description
     * otherwise; with no match it falls back to the built-in names.
     */
    public final String getStyleLabel(String id, boolean chinese) {
        Iterator iterator = this.styles.iterator();

        IconStyle style;
        do {
            if (!iterator.hasNext()) {
                return localizedStyleName(id, chinese);
            }

            style = (IconStyle)iterator.next();
        } while(!style.type.equals(id));

        if (chinese) {
            return style.name;
        } else {
            return style.description;
        }
    }
}
