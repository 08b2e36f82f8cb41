/*
 * Holds one weather reading for a place, parsed from JSON either as a fresh response or from its
 * own saved form, and written back by toJson. The three-argument constructor takes fetch time and
 * source from the caller and derives observedAt from an observedAt field or a report_time text.
 * The one-argument constructor reads fetchedAt, observedAt and source back, matching what toJson
 * writes. Both reject a missing or out-of-range city or weather and a non-finite temperature.
 * ageMillis and isFresh judge the reading's age against a clock the caller supplies.
 */
package app.ui;

import java.util.TimeZone;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherReport {
    public final String city;
    public final String province;
    public final String adcode;
    public final double latitude;
    public final double longitude;
    public final String placeCode;
    public final String weather;
    public final String weatherIcon;
    public final double temperature;
    public final long fetchedAt;
    public final long observedAt;
    public final String source;
    public final String provider;
    /**
     * Extra fields that WeatherData reads from, and writes into, the same JSON object.
     */
    public final WeatherData detail;

    public WeatherReport(JSONObject payload, long fetchedAt, String source) throws JSONException {
        city = readField(payload, "city");
        province = payload.optString("province", "");
        adcode = payload.optString("adcode", "");
        // NaN marks missing coordinates; toJson writes them only when WeatherRegions accepts the
        // pair.
        latitude = payload.optDouble("latitude", Double.NaN);
        longitude = payload.optDouble("longitude", Double.NaN);
        // placeCode falls back to adcode when absent.
        placeCode = payload.optString("placeCode", adcode);
        weather = readField(payload, "weather");
        weatherIcon = payload.optString("weather_icon", "999");
        // getDouble throws if temperature is missing or not numeric, and NaN or infinity is
        // rejected next, so the stored value is always finite.
        temperature = payload.getDouble("temperature");
        if (Double.isNaN(temperature) || Double.isInfinite(temperature)) {
            throw new JSONException("Invalid temperature");
        }
        this.fetchedAt = fetchedAt;
        this.source = source;
        provider = payload.optString("provider", "uapi");
        detail = new WeatherData(payload);
        long observed;
        // An explicit observedAt wins. Otherwise report_time is read as a relative age, a just-now
        // marker or an absolute timestamp, and text that matches none of these leaves 0.
        if (payload.has("observedAt")) {
            observed = payload.getLong("observedAt");
        } else {
            String reportTime = payload.optString("report_time", "");
            long parsed = 0L;
            // Text over 120 characters is not parsed at all, and the bounded quantifiers cap how
            // long a match can be. find accepts a match anywhere in the text.
            if (reportTime.length() <= 120) {
                Matcher matcher = Pattern.compile(
                        "(\\d{1,120})\\s{0,120}(分钟|小时|minutes?|hours?)",
                        Pattern.CASE_INSENSITIVE
                ).matcher(reportTime);
                if (matcher.find()) {
                    try {
                        // Up to 120 digits can exceed the long range; the NumberFormatException is
                        // caught and leaves 0.
                        long amount = Long.parseLong(matcher.group(1));
                        // Amounts above 100000 are skipped, keeping amount * unit far from
                        // overflow. For example, "5 minutes" with fetchedAt 1,000,000 gives
                        // 1,000,000 - 300,000 = 700,000, and a result below 0 is clamped to 0.
                        if (amount <= 100_000) {
                            long unit = matcher.group(2).startsWith("小")
                                    || matcher.group(2).toLowerCase(Locale.US).startsWith("hour")
                                    ? 3_600_000L : 60_000L;
                            parsed = Math.max(0L, fetchedAt - amount * unit);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                } else if (reportTime.contains("刚刚") || reportTime.equalsIgnoreCase("just now")) {
                    parsed = fetchedAt;
                } else {
                    String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
                    for (String pattern : patterns) {
                        // A new formatter per pattern, fixed to Asia/Shanghai and non-lenient. The
                        // first pattern whose parse consumes the whole text wins, so trailing
                        // characters reject a pattern.
                        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                        format.setLenient(false);
                        ParsePosition position = new ParsePosition(0);
                        Date date = format.parse(reportTime, position);
                        if (date != null && position.getIndex() == reportTime.length()) {
                            parsed = date.getTime();
                            break;
                        }
                    }
                }
            }
            observed = parsed;
        }
        observedAt = observed;
    }

    public static String readField(JSONObject object, String name) throws JSONException {
        // getString throws when the field is missing. The trimmed value must be non-empty, not the
        // literal text "null", and at most 120 characters.
        String value = object.getString(name).trim();
        if (value.isEmpty() || "null".equals(value) || value.length() > 120) {
            throw new JSONException("Invalid weather field");
        }
        return value;
    }

    public WeatherReport(JSONObject object) throws JSONException {
        city = readField(object, "city");
        province = object.optString("province", "");
        adcode = object.optString("adcode", "");
        latitude = object.optDouble("latitude", Double.NaN);
        longitude = object.optDouble("longitude", Double.NaN);
        placeCode = object.optString("placeCode", adcode);
        weather = readField(object, "weather");
        weatherIcon = object.optString("weather_icon", "999");
        temperature = object.getDouble("temperature");
        if (Double.isNaN(temperature) || Double.isInfinite(temperature)) {
            throw new JSONException("Invalid temperature");
        }
        // Unlike the other constructor, fetchedAt and source are required here, and observedAt
        // defaults to 0.
        fetchedAt = object.getLong("fetchedAt");
        observedAt = object.optLong("observedAt", 0L);
        source = readField(object, "source");
        provider = object.optString("provider", "uapi");
        detail = new WeatherData(object);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject()
                .put("city", city)
                .put("province", province)
                .put("adcode", adcode)
                .put("weather", weather)
                .put("weather_icon", weatherIcon)
                .put("temperature", temperature)
                .put("fetchedAt", fetchedAt)
                .put("observedAt", observedAt)
                .put("source", source)
                .put("provider", provider)
                .put("placeCode", placeCode);
        // Invalid or NaN coordinates are left out, so reading this JSON back gives NaN for both.
        if (WeatherRegions.isValidCoordinate(latitude, longitude)) {
            result.put("latitude", latitude).put("longitude", longitude);
        }
        // WeatherData adds its own fields to the same result object.
        detail.toJson(result);
        return result;
    }

    public String formatTemperature() {
        // Rounds half up to whole degrees, e.g. 21.5 gives 22 and -0.5 gives 0.
        return Math.round(temperature) + "°C";
    }

    public long ageMillis(long now) {
        // Long.MAX_VALUE is returned when fetchedAt is unset, when now is more than five minutes
        // before the fetch, or when the observation lies over five minutes past now.
        if (fetchedAt <= 0L || now < fetchedAt - 300_000L
                || observedAt > now + 300_000L) {
            return Long.MAX_VALUE;
        }
        // Age counts from the earlier of observation and fetch. For example, observed 1,000,000,
        // fetched 1,600,000 and now 2,000,000 gives 1,000,000 ms. A fetch up to five minutes ahead
        // of now gives 0.
        long reference = observedAt > 0L ? Math.min(observedAt, fetchedAt) : fetchedAt;
        return Math.max(0L, now - reference);
    }

    public boolean isFresh(long now) {
        // Fresh means younger than six hours (21,600,000 ms), so a Long.MAX_VALUE age is never
        // fresh.
        return ageMillis(now) < 6 * 60 * 60_000L;
    }
}
