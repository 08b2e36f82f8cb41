/*
 * Parses one icon set entry from a JSON manifest and throws IOException for any rule it breaks. An
 * entry either lists 1 to 7 variants, each an OnlineIconOption keyed "shape:form", or gives one
 * foreground asset path with an optional background path. isAllowed and resolveVariant answer
 * lookups and fall back to the rectangle variant of the same form.
 */
package app.ui;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IconSet {
    public final String id;
    public final String name;
    public final String englishName;
    public final String style;
    public final String foreground;
    public final String background;
    public final LinkedHashMap<String, OnlineIconOption> iconsByKey = new LinkedHashMap<>();

    public IconSet(JSONObject set) throws IOException, JSONException {
        id = set.getString("id");
        name = set.getString("name");
        englishName = set.getString("nameEn");
        style = set.getString("style");
        foreground = set.optString("foreground");
        background = set.optString("background");
        // The id starts with a lowercase letter followed by up to 47 lowercase letters, digits or
        // hyphens (1–48 characters); the names must be 1–40 and 1–80 characters.
        if (!id.matches("[a-z][a-z0-9-]{0,47}") || name.isEmpty() || name.length() > 40
                || englishName.isEmpty() || englishName.length() > 80
                || !IconPackManifest.isValidId(style)) {
            throw new IOException("图标素材清单无效");
        }
        if (set.has("variants")) {
            JSONArray variants = set.getJSONArray("variants");
            // Variants and foreground/background exclude each other; optString returns an empty
            // string when a key is absent.
            if (variants.length() < 1 || variants.length() > 7
                    || !foreground.isEmpty() || !background.isEmpty()) {
                throw new IOException("在线图标组合无效");
            }
            for (int i = 0; i < variants.length(); i++) {
                OnlineIconOption option =
                        new OnlineIconOption(variants.getJSONObject(i));
                // A non-null result from put means the shape:form pair was already present.
                if (iconsByKey.put(option.shape + ":" + option.form, option) != null) {
                    throw new IOException("图标组合重复");
                }
            }
        } else if (foreground == null
                || !foreground.matches("icon-library/[a-z0-9-]+(?:/[a-z0-9-]+)*\\.png")
                || (!background.isEmpty()
                    && !background.matches("icon-library/[a-z0-9-]+(?:/[a-z0-9-]+)*\\.png"))) {
            throw new IOException("图标素材路径无效");
        }
        // getString throws JSONException if source is missing, and a blank value is rejected here.
        if (set.getString("source").trim().isEmpty()) {
            throw new IOException("图标素材缺少来源记录");
        }
    }

    /**
     * Shape and form must both appear in the manifest lists. A set without variants then allows
     * any pair; otherwise an exact key or, for non-rectangle shapes, the rectangle key with the
     * same form is needed. With only "rectangle:filled", ("circle","filled") is allowed.
     */
    public final boolean isAllowed(String shape, String form) {
        if (!IconPackManifest.contains(shape, IconPackManifest.shapes)
                || !IconPackManifest.contains(form, IconPackManifest.modesForShape(shape))) {
            return false;
        }
        return iconsByKey.isEmpty()
                || iconsByKey.containsKey(shape + ":" + form)
                || (!"rectangle".equals(shape)
                    && iconsByKey.containsKey("rectangle:" + form));
    }

    /**
     * For a set without variants the map is empty, so even an allowed pair finds nothing and
     * throws.
     */
    public final OnlineIconOption resolveVariant(String shape, String form) throws IOException {
        OnlineIconOption option = iconsByKey.get(shape + ":" + form);
        if (option == null && isAllowed(shape, form)) {
            option = iconsByKey.get("rectangle:" + form);
        }
        if (option == null) {
            throw new IOException("此形状或形式暂无素材");
        }
        return option;
    }
}
