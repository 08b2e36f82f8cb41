/*
 * Builds launch entries for a Xiaomi TV's HDMI inputs from a JSON config. parseNativeSources
 * checks the "nativeSources" array strictly and turns each entry into an IntentRequest aimed at
 * the TV player. buildSources returns an empty list unless the device looks like a Xiaomi TV
 * rather than a box and its build fingerprint matches the config. It also drops entries whose
 * component is not available.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class XiaomiSourceHelper {
  public static final ComponentName TV_PLAYER_COMPONENT = new ComponentName("com.xiaomi.mitv.tvplayer", "com.xiaomi.mitv.tvplayer.ExternalSourceActivity");
  
  static {
    new ComponentName(TV_PLAYER_COMPONENT.getPackageName(), "dtmb.DTMBActivity");
  }
  
  /**
   * A failed device check yields an empty list rather than an error; JSONException comes only from
   * malformed native source config during parsing.
   */
  public static List buildSources(Context context, JSONObject config) throws JSONException {
    List<IntentRequest> sources;
    if (config.has("nativeSources")) {
      sources = parseNativeSources(config);
    } else {
      sources = new ArrayList();
      if ("MiTV2-49".equals(Build.MODEL));
    } 
    if (sources.isEmpty())
      return (List)sources; 
    // Native sources are only offered on Xiaomi TVs, not on set-top boxes.
    String model = Build.MODEL;
    Locale locale = Locale.ROOT;
    String lowerModel = model.toLowerCase(locale);
    // A model containing "box" or not starting with "mitv" is rejected, whatever the config holds.
    if (!lowerModel.startsWith("mitv") || lowerModel.contains("box"))
      return Collections.emptyList(); 
    try {
      // Reads ro.build.characteristics through SystemProperties by reflection. If the lookup
      // fails, this check does not reject the device, and a non-string result counts as empty.
      Method method = Class.forName("android.os.SystemProperties").getMethod("get", new Class[] { String.class });
      Object object = method.invoke(null, new Object[] { "ro.build.characteristics" });
      String characteristics;
      if (object instanceof String) {
        characteristics = ((String)object).toLowerCase(Locale.ROOT);
      } else {
        characteristics = "";
      } 
      // A value such as "tv" passes, while one containing "stb" or "mbx" rejects the device.
      if (characteristics.contains("stb") || characteristics.contains("mbx"))
        return Collections.emptyList(); 
    } catch (Exception|LinkageError exception) {}
    String manufacturer = Build.MANUFACTURER;
    String brand = Build.BRAND;
    String deviceModel = Build.MODEL;
    ComponentName tvSettings = SettingsRouter2.tvSettingsComponent;
    if (!"xiaomi".equalsIgnoreCase(manufacturer) && !"xiaomi".equalsIgnoreCase(brand) && !deviceModel.toLowerCase(Locale.ROOT).startsWith("mitv"))
      return Collections.emptyList(); 
    // Native sources are tied to one build: the config's "fingerprint" must equal
    // Build.FINGERPRINT exactly, and a missing field is compared as an empty string.
    if (config.has("nativeSources") && !Build.FINGERPRINT.equals(config.optString("fingerprint")))
      return Collections.emptyList(); 
    // Iterator.remove drops unavailable entries in place during the loop.
    Iterator<IntentRequest> iterator = sources.iterator();
    while (iterator.hasNext()) {
      if (!ComponentChecker.isAvailable(context, iterator.next().intent.getComponent()))
        iterator.remove(); 
    } 
    return (List)sources;
  }
  
  public static ArrayList parseNativeSources(JSONObject config) throws JSONException {
    ArrayList<IntentRequest> arrayList = new ArrayList();
    if (!config.has("nativeSources"))
      return arrayList; 
    // Only schema version 2 is accepted; a missing version reads as 0 and is rejected.
    if (config.optInt("schemaVersion") != 2)
      throw new JSONException("原生端口需要配置版本 2"); 
    JSONArray entries = config.getJSONArray("nativeSources");
    HashSet<Integer> ports = new HashSet();
    HashSet<Integer> sourceIds = new HashSet();
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      Iterator<String> keys = entry.keys();
      while (keys.hasNext()) {
        // Any key other than protocol, port and source rejects the whole config.
        if (!Arrays.asList(new String[] { "protocol", "port", "source" }).contains(keys.next()))
          throw new JSONException("未知原生端口字段"); 
      } 
      // The instanceof checks reject numbers given as strings or decimals, such as "2" or 2.0,
      // which getInt would otherwise coerce.
      if (!"xiaomi".equals(entry.getString("protocol")) || !(entry.get("port") instanceof Integer) || !(entry.get("source") instanceof Integer))
        throw new JSONException("原生端口协议或参数无效"); 
      int port = entry.getInt("port");
      int source = entry.getInt("source");
      // Ports must be 1 to 4 and sources 19 to 32, each used once. HashSet.add returns false on a
      // repeat, so two entries with port 2 fail even when their sources differ.
      if (port < 1 || port > 4 || source < 19 || source > 32 || !ports.add(Integer.valueOf(port)) || !sourceIds.add(Integer.valueOf(source)))
        throw new JSONException("原生 HDMI 端口必须唯一且在支持范围内"); 
      String title = TagKeys.concat("HDMI ", port);
      String portTag = TagKeys.concat("port=", port);
      // 335544320 is FLAG_ACTIVITY_NEW_TASK combined with FLAG_ACTIVITY_CLEAR_TOP; the "input"
      // extra carries the source number.
      Intent intent = (new Intent("com.xiaomi.mitv.tvplayer.EXTSRC_PLAY")).setComponent(TV_PLAYER_COMPONENT).putExtra("input", source).addFlags(335544320);
      String sourceKey = TagKeys.concat("xiaomi:", source);
      IntentRequest appLaunchItem = new IntentRequest(title, intent, null, sourceKey, TV_PLAYER_COMPONENT.getPackageName(), 1007);
      // The port-based tag is stored as this entry's label after construction.
      appLaunchItem.label = portTag;
      arrayList.add(appLaunchItem);
    } 
    return arrayList;
  }
}
