/*
 * Builds an in-memory table of regions and weather places from bundled JSON and serves code
 * lookups, child listings and text searches over it. The constructor flattens a province, city and
 * district tree into the places list and the placesByCode map; loadPlaces then adds places with
 * coordinates and aliases, resolving each against cities already loaded, so it must run second.
 * getInstance builds the shared instance once from two assets, and the JSON helpers convert single
 * entries or result lists for callers.
 */
package app.ui;

import android.content.Context;

import app.sorting.CollatorComparator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherRegions {

    /**
     * Used with matches(), so an adcode must be exactly six digits.
     */
    public static final Pattern ADCODE_PATTERN = Pattern.compile("[0-9]{6}");

    public static WeatherRegions instance;

    /**
     * Every added entry in insertion order, duplicates included; getChildren and search scan this
     * list.
     */
    public final ArrayList<GeoResult> places = new ArrayList<>();
    /**
     * Lookup by code; a repeated code keeps only the last entry added, and legacy codes from
     * loadPlaces appear here without appearing in places.
     */
    public final LinkedHashMap<String, GeoResult> placesByCode = new LinkedHashMap<>();

    public static boolean isValidCoordinate(double latitude, double longitude) {
        // Rejects NaN and infinities, then keeps latitude within -90..90 and longitude within
        // -180..180, bounds included.
        return !Double.isNaN(latitude) && !Double.isInfinite(latitude)
                && !Double.isNaN(longitude) && !Double.isInfinite(longitude)
                && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
    }

    public WeatherRegions(InputStream source) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Reads the whole stream before parsing; the caller keeps ownership and closes it.
        while ((count = source.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        JSONArray provinces = new JSONArray(bytes.toString("UTF-8"));
        for (int provinceIndex = 0; provinceIndex < provinces.length(); provinceIndex++) {
            JSONObject provinceJson = provinces.getJSONObject(provinceIndex);
            String provinceName = provinceJson.getString("name");
            // Codes are padded to six digits by level: a province code 11 becomes 110000 and a
            // city code 1101 becomes 110100. A province's parent code is empty and its level is 0.
            String provinceCode = provinceJson.getString("code") + "0000";
            String coverageLabel = provinceName;
            addPlace(new GeoResult(provinceCode, coverageLabel, provinceName, "", "", 0));
            JSONArray cities = provinceJson.getJSONArray("children");
            for (int cityIndex = 0; cityIndex < cities.length(); cityIndex++) {
                JSONObject cityJson = cities.getJSONObject(cityIndex);
                String cityName = cityJson.getString("name");
                String cityCode = cityJson.getString("code") + "00";
                // When the city name is one of these two names, the province name is used instead,
                // and the districts below inherit it.
                if (cityName.equals("市辖区") || cityName.equals("县")) {
                    cityName = provinceName;
                }
                GeoResult city = new GeoResult(
                        cityCode,
                        cityName,
                        provinceName,
                        cityName,
                        provinceCode,
                        1);
                addPlace(city);
                JSONArray districts = cityJson.optJSONArray("children");
                if (districts == null) {
                    continue;
                }
                for (int districtIndex = 0; districtIndex < districts.length(); districtIndex++) {
                    JSONObject districtJson = districts.getJSONObject(districtIndex);
                    String districtCode = districtJson.getString("code");
                    if (districtCode.length() != 6) {
                        continue;
                    }
                    addPlace(new GeoResult(
                            districtCode,
                            districtJson.getString("name"),
                            provinceName,
                            cityName,
                            cityCode,
                            2));
                }
            }
        }
    }

    public final void addPlace(GeoResult place) {
        places.add(place);
        placesByCode.put(place.id, place);
    }

    public static String normalizeName(String value) {
        // Lowercases, removes the four listed characters wherever they occur, turns the listed
        // space character into a plain space and trims; both the query and each searchable entry
        // go through it so they compare alike.
        return value.toLowerCase(Locale.ROOT)
                .replace("省", "")
                .replace("市", "")
                .replace("区", "")
                .replace("县", "")
                .replace("　", " ")
                .trim();
    }

    public static synchronized WeatherRegions getInstance(Context context) {
        if (instance == null) {
            // Both assets are opened up front and closed by try-with-resources. If either fails to
            // load, instance stays null, so the next call tries again and throws again.
            try (InputStream regions = context.getAssets().open("weather/regions.json");
                 InputStream detailedPlaces = context.getAssets().open("weather/places.json")) {
                WeatherRegions loaded = new WeatherRegions(regions);
                loaded.loadPlaces(detailedPlaces);
                instance = loaded;
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Invalid bundled weather regions", e);
            }
        }
        return instance;
    }

    public final void loadPlaces(InputStream source) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = source.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        JSONArray entries = new JSONArray(new String(bytes.toByteArray(), "UTF-8"));
        for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
            JSONObject entry = entries.getJSONObject(entryIndex);
            // Each entry needs an existing city code, and that city's parent must resolve to a
            // province; otherwise the whole load fails.
            GeoResult city = findByCode(entry.getString("cityCode"));
            GeoResult province = city == null ? null : findByCode(city.category);
            if (city == null || province == null) {
                throw new JSONException("Invalid weather place parent");
            }
            double latitude = entry.getDouble("latitude");
            double longitude = entry.getDouble("longitude");
            if (!isValidCoordinate(latitude, longitude)) {
                throw new JSONException("Invalid place coordinates");
            }
            String placeId = entry.getString("id");
            String placeName = entry.getString("name");
            // JSONArray.join quotes each string, so aliases a and b join to "a" "b" and removing
            // the quotes leaves a b.
            String aliases = entry.getJSONArray("aliases")
                    .join(" ")
                    .replace("\"", "");
            GeoResult place = new GeoResult(
                    placeId,
                    placeName,
                    province.title,
                    city.title,
                    city.id,
                    2,
                    latitude,
                    longitude,
                    "",
                    aliases);
            addPlace(place);
            JSONArray aliasCodes = entry.optJSONArray("legacyCodes");
            if (aliasCodes != null) {
                for (int aliasIndex = 0; aliasIndex < aliasCodes.length(); aliasIndex++) {
                    // Legacy codes go only into the map, so findByCode resolves them while
                    // getChildren and search see the place once.
                    placesByCode.put(aliasCodes.getString(aliasIndex), place);
                }
            }
        }
    }

    /**
     * Linear scan on each entry's parent code; an empty code returns the provinces, and a city
     * code returns its districts plus the places loadPlaces put under it.
     */
    public final ArrayList getChildren(String parentCode) {
        ArrayList results = new ArrayList();
        for (GeoResult place : places) {
            if (place.category.equals(parentCode)) {
                results.add(place);
            }
        }
        return results;
    }

    public final GeoResult findByCode(String code) {
        return (GeoResult) placesByCode.get(code);
    }

    public final JSONArray toJsonArray(List results) throws JSONException {
        JSONArray array = new JSONArray();
        for (GeoResult result : (List<GeoResult>) results) {
            int level = result.count;
            String placeCode = result.id;
            // Level 2 entries take codes from their parent city, other levels from themselves.
            // District 110101 under city 110100 under province 110000 gives cityCode 110100 and
            // provinceCode 110000; a city reports its own code as cityCode; an unresolved parent
            // leaves both empty.
            GeoResult city = level == 2 ? findByCode(result.category) : result;
            String province = city == null ? "" : city.id;
            String cityParent = city == null ? "" : city.category;
            JSONObject item = new JSONObject()
                    .put("code", placeCode)
                    .put("name", result.title)
                    .put("area", result.summaryLine())
                    .put("level", level)
                    .put("provinceCode", level == 0 ? placeCode : cityParent)
                    .put("cityCode", level == 0 ? "" : province);
            array.put(item);
        }
        return array;
    }

    public static JSONObject toJson(GeoResult result) throws JSONException {
        JSONObject item = new JSONObject()
                .put("code", result.id)
                .put("name", result.title)
                .put("province", result.primaryText)
                .put("city", result.secondaryText)
                .put("parent", result.category)
                .put("level", result.count)
                .put("adcode", result.query);
        if (result.hasLocation()) {
            item.put("latitude", result.latitude).put("longitude", result.longitude);
        }
        return item;
    }

    public static GeoResult fromJson(JSONObject item) throws JSONException {
        String placeCode = item.getString("code");
        String name = item.getString("name");
        String adcode = item.optString("adcode", "");
        // Limits: code at most 100 characters, name non-blank and at most 120, adcode empty or six
        // digits.
        if (placeCode.length() > 100 || name.trim().isEmpty() || name.length() > 120
                || !adcode.isEmpty() && !ADCODE_PATTERN.matcher(adcode).matches()) {
            throw new JSONException("Invalid weather place");
        }
        double latitude = item.optDouble("latitude", Double.NaN);
        double longitude = item.optDouble("longitude", Double.NaN);
        // If either coordinate key is present both must be valid, since a missing one reads as
        // NaN; with neither present, both stay NaN. level defaults to 2.
        if ((item.has("latitude") || item.has("longitude")) && !isValidCoordinate(latitude, longitude)) {
            throw new JSONException("Invalid place coordinates");
        }
        return new GeoResult(
                placeCode,
                name,
                item.optString("province", ""),
                item.optString("city", ""),
                item.optString("parent", ""),
                item.optInt("level", 2),
                latitude,
                longitude,
                adcode,
                "");
    }

    public final List search(String query, int limit) {
        String text = query.trim();
        if (text.isEmpty() || text.length() > 60) {
            return Collections.emptyList();
        }
        String normalized = normalizeName(text);
        // Every whitespace-separated term must occur in the searchable text. A query made only of
        // removed characters normalizes to one empty term, which every entry contains.
        String[] terms = normalized.split("\\s+");
        ArrayList matches = new ArrayList();
        for (GeoResult place : places) {
            if (place.count == 0) {
                continue;
            }
            // Fields are joined without separators before normalizing and the raw code is
            // appended, so a query such as 110105 matches by code; level 0 provinces were skipped
            // above.
            String searchable = normalizeName(place.primaryText + place.secondaryText
                    + place.title + place.note) + " " + place.id;
            boolean matched = true;
            for (String term : terms) {
                if (!searchable.contains(term)) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                matches.add(place);
            }
        }
        Collections.sort(matches, new CollatorComparator(5, text));
        // Sorted with CollatorComparator against the trimmed query, then cut to limit; limit must
        // not be negative or subList throws. The copy detaches the result from matches.
        return new ArrayList(matches.subList(0, Math.min(limit, matches.size())));
    }
}
