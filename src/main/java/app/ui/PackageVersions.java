/*
 * Finds TV input sources through a chain of vendor mechanisms, turns them into IntentRequest
 * entries and switches to a chosen one. enumerateSources resets the shared ProbeFlags result, then
 * tries the content-provider query, a reflective SDK and three helper classes in order, moving on
 * only while nothing has been found. The probing helpers isActivityCallable, isProviderReady and
 * recordFailure raise flags on that same result, so their outcomes are logged together and
 * returned. computeFingerprint hashes build, action and package data through
 * DeviceInputProfile.sha256Hex, so the result changes when any of those inputs change.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class PackageVersions {
  /**
   * Launch target for signal-provider entries; it must be callable before that provider is
   * queried.
   */
  public static final ComponentName skyworthActivity =
      new ComponentName("com.skyworth.tv", "com.skyworth.tv.activity.SkyTVMainActivity");
  /**
   * Settings activity that must be callable before the reflective SDK is tried, and that receives
   * the SDK entries' switch intents.
   */
  public static final ComponentName konkaSettingsActivity =
      new ComponentName("com.konka.tvsettings", "com.konka.tvsettings.RootActivity");

  public final Context context;
  /**
   * Outcome flags shared by every probe. Replaced at the start of each enumeration, while
   * dispatchSelection writes into whichever instance is current.
   */
  public ProbeFlags result = new ProbeFlags();

  public PackageVersions(Context context) {
    this.context = context;
  }

  /**
   * Yields packageName:versionCode:lastUpdateTime, e.g. pkg:3:42 for version 3 updated at 42;
   * throws NameNotFoundException when the package is absent.
   */
  public static String packageFingerprint(Context context, String packageName)
      throws PackageManager.NameNotFoundException {
    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
    return packageName + ":" + info.versionCode + ":" + info.lastUpdateTime;
  }

  public static String computeFingerprint(Context context, IntentRequest item)
      throws PackageManager.NameNotFoundException {
    // Both provider prefixes end in a colon, so colon is never -1 on the branch that uses it, and
    // the substring before it is the provider authority.
    int colon = item.action.indexOf(':');
    String dynamic = "";
    if (item.action.startsWith("com.skyworth.tv.provider:")
        || item.action.startsWith("com.skyworth.tv.sdk.provider:")) {
      String providerPackage = item.action.substring(0, colon);
      ProviderInfo provider = context.getPackageManager().resolveContentProvider(providerPackage, 0);
      // An unresolved authority throws IllegalStateException, unlike a missing package, which
      // throws NameNotFoundException.
      if (provider == null) throw new IllegalStateException("Input provider unavailable");
      dynamic = packageFingerprint(context, provider.packageName);
    } else if (item.action.startsWith("hisense:")) {
      dynamic = HdmiInputSupport.buildFingerprint(context);
    }
    // Parts are joined by newlines in a fixed order; a change to any of them, including an update
    // of the item's own package, changes the hash.
    String material =
        Build.FINGERPRINT
            + "\n"
            + item.action
            + "\n"
            + dynamic
            + "\n"
            + packageFingerprint(context, item.packageName);
    // For these three prefixes the serialized intent and the label are hashed too, so editing
    // either gives a new fingerprint.
    if (item.action.startsWith("xgimi:")
        || item.action.startsWith("hisense:")
        || item.action.startsWith("xiaomi:")) {
      material +=
          "\n" + item.intent.toUri(0) + "\n" + item.label;
    }
    return DeviceInputProfile.sha256Hex(material);
  }

  /**
   * Maps a source name to a type code by case-insensitive tests whose order settles overlaps, e.g.
   * HDMI_AV returns 1007 because HDMI is tested first, AV2 reaches the AV prefix test and returns
   * 1001, and an unmatched name returns -1. A null name throws.
   */
  public static int inputTypeOf(String source) {
    // Locale.ROOT keeps upper-casing independent of the device locale, such as the Turkish dotted
    // i.
    String normalized = source.toUpperCase(Locale.ROOT);
    if (normalized.contains("HDMI")) return 1007;
    if (normalized.equals("DP") || normalized.contains("DISPLAYPORT")) return 1008;
    if (normalized.equals("VOD") || normalized.contains("DTV") || normalized.contains("ATV")
        || normalized.contains("DVB") || normalized.contains("DTMB")) return 0;
    if (normalized.startsWith("AV") || normalized.contains("_AV")) return 1001;
    if (normalized.contains("YPBPR") || normalized.contains("YUV")) return 1004;
    if (normalized.contains("SVIDEO")) return 1002;
    if (normalized.contains("VGA")) return 1005;
    return -1;
  }

  /**
   * Missing classes, missing methods and linkage errors mark the SDK as unavailable; every other
   * throwable marks a failure. Both are logged under input.<platform>.enumeration_failed.
   */
  public final void recordFailure(String platform, Throwable throwable) {
    if (throwable instanceof ClassNotFoundException
        || throwable instanceof NoSuchMethodException
        || throwable instanceof LinkageError) result.changed = true;
    else result.done = true;
    DiagnosticLog2.logFailure("input." + platform + ".enumeration_failed", throwable);
  }

  public final ProbeFlags enumerateSources(JSONObject sourcesJson) {
    result = new ProbeFlags();
    // The plain provider is tried first and the signal provider only if it yields nothing; either
    // attempt may raise flags even when it returns empty.
    ArrayList<IntentRequest> sources = queryProviderSources(false);
    if (sources.isEmpty()) sources = queryProviderSources(true);
    if (sources.isEmpty()) {
      sources = new ArrayList<>();
      // The reflective SDK is tried only when the settings activity is a callable system
      // component, and that check may itself raise the disabled or restricted flag.
      if (!isActivityCallable(konkaSettingsActivity)) {
        DiagnosticLog2.logInfo("input.konka.enumeration", "result=player_unavailable");
      } else try {
        Class<?> manager = Class.forName("com.konka.android.tv.KKCommonManager");
        // getInstance is static, so the receiver is null, and it is given the application context
        // rather than this object's context.
        Object instance = manager.getMethod("getInstance", Context.class)
            .invoke(null, context.getApplicationContext());
        Object list = manager.getMethod("getTVInputSourceList").invoke(instance);
        // A non-list return counts as a failure and builds no entries.
        if (!(list instanceof List<?>)) result.done = true;
        else {
          Class<?> sourceClass =
              Class.forName("com.konka.android.tv.KKCommonManager$EN_KK_INPUT_SOURCE");
          Method nameMethod;
          try {
            // The naming method is optional; without it the enum constant name serves as the
            // label.
            nameMethod = manager.getMethod("getInputSourceName", sourceClass);
          } catch (NoSuchMethodException ignored) {
            nameMethod = null;
          }
          HashSet<String> seen = new HashSet<>();
          for (Object value : (List<?>) list) {
            // Elements that are not constants of the SDK's source enum are skipped, and a repeated
            // constant name keeps only its first occurrence.
            if (!(value instanceof Enum<?>) || !sourceClass.isInstance(value)) continue;
            Enum<?> source = (Enum<?>) value;
            if (!seen.add(source.name())) continue;
            String label = source.name();
            if (nameMethod != null) {
              Object custom = nameMethod.invoke(instance, source);
              if (custom instanceof String && !((String) custom).isEmpty()) {
                label = (String) custom;
              }
            }
            // The intent carries the enum ordinal under source; the action key is a prefix plus
            // the constant name, which inputTypeOf and computeFingerprint read.
            sources.add(
                new IntentRequest(
                    label,
                    new Intent(
                            "com.konka.tvsettings.intent.action.RootActivity")
                        .setComponent(konkaSettingsActivity)
                        .putExtra("source", source.ordinal()),
                    null,
                    "konka:" + source.name(),
                    "com.konka.tvsettings",
                    inputTypeOf(source.name())));
          }
          // A successful call that yields no usable source marks the result empty.
          if (sources.isEmpty()) result.paused = true;
        }
      } catch (ClassNotFoundException | NoSuchMethodException | LinkageError throwable) {
        result.changed = true;
        DiagnosticLog2.logFailure("input.konka.sdk_unavailable", throwable);
      } catch (Exception throwable) {
        // Reflection wraps exceptions thrown by the invoked method in InvocationTargetException,
        // so its cause is checked to tell a SecurityException (restricted) from other failures.
        // Sources added before the exception stay in the list and are still returned.
        Throwable failure =
            throwable instanceof InvocationTargetException
                ? throwable.getCause()
                : throwable;
        if (failure instanceof SecurityException) result.enabled = true;
        else result.done = true;
        DiagnosticLog2.logFailure("input.konka.enumeration.failed", throwable);
      }
    }
    // Each later helper runs only while no entries exist, so the first mechanism that yields
    // anything wins; catching LinkageError too keeps a helper whose classes fail to load from
    // aborting the chain.
    result.entries.addAll(sources);
    if (result.entries.isEmpty()) {
      try {
        result.entries.addAll(HdmiInputs.listHdmiInputs(context));
      } catch (Exception | LinkageError throwable) {
        recordFailure("xgimi", throwable);
      }
    }
    if (result.entries.isEmpty()) {
      try {
        result.entries.addAll(HdmiInputSupport.listHdmiInputs(context));
      } catch (Exception | LinkageError throwable) {
        recordFailure("hisense", throwable);
      }
    }
    if (result.entries.isEmpty()) {
      try {
        result.entries.addAll(XiaomiSourceHelper.buildSources(context, sourcesJson));
      } catch (Exception | LinkageError throwable) {
        recordFailure("xiaomi", throwable);
      }
    }
    // These log keys name the flag fields: enabled is restricted, active is disabled, done is
    // failed, changed is sdkUnavailable and paused is empty.
    DiagnosticLog2.logInfo(
        "input.vendor.enumeration",
        "count="
            + result.entries.size()
            + " restricted="
            + result.enabled
            + " disabled="
            + result.active
            + " failed="
            + result.done
            + " sdkUnavailable="
            + result.changed
            + " empty="
            + result.paused);
    return result;
  }

  /**
   * Picks one of three paths: actions with the HdmiInputSupport prefix go to that helper, items
   * with an intent start an activity, and intent-less items become a provider method call. Any
   * RuntimeException is logged and returns false.
   */
  public final boolean dispatchSelection(IntentRequest item) {
    try {
      if (item.action.startsWith("hisense:")) {
        return HdmiInputSupport.sendSiloSwitch(context, item);
      }
      if (item.intent != null) {
        if (!ComponentChecker.isCallable(context, item.intent.getComponent())) {
          DiagnosticLog2.logInfo(
              "input.vendor.request", DiagnosticLog2.describeIntent(item.intent) + " result=not_callable");
          return false;
        }
        // A copy receives the flag so the stored intent is left unchanged; FLAG_ACTIVITY_NEW_TASK
        // is needed to start an activity from a non-activity context.
        context.startActivity(
            new Intent(item.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        DiagnosticLog2.logInfo("input.vendor.dispatch", item.intent.getComponent().flattenToShortString());
        return true;
      }
      // Items without an intent carry only extras, so they need the writable signal provider; this
      // check also updates the flags.
      if (!isProviderReady("com.skyworth.tv.sdk.provider", true)) return false;
      Bundle response =
          context
              .getContentResolver()
              .call(
                  Uri.parse("content://com.skyworth.tv.sdk.provider/method"),
                  "METHOD_GOTO_SOURCE",
                  null,
                  new Bundle(item.extras));
      // A null response counts as rejected, as does a missing ret key, which getBoolean reads as
      // false.
      boolean accepted = response != null && response.getBoolean("ret");
      DiagnosticLog2.logInfo("input.vendor.request", "skyworth accepted=" + accepted);
      return accepted;
    } catch (RuntimeException throwable) {
      DiagnosticLog2.logFailure("input.vendor.dispatch.failed", throwable);
      return false;
    }
  }

  /**
   * A null permission means the component requires none, so it counts as granted.
   */
  public final boolean hasPermission(String permission) {
    return permission == null
        || context.getPackageManager().checkPermission(permission, context.getPackageName())
            == PackageManager.PERMISSION_GRANTED;
  }

  public final boolean isActivityCallable(ComponentName component) {
    try {
      // MATCH_DISABLED_COMPONENTS lets a disabled activity still resolve, so it is reported as
      // disabled instead of missing.
      ActivityInfo info =
          context.getPackageManager().getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
      // A non-system owner is rejected without raising any flag.
      if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) return false;
      if (!ComponentChecker.isEnabled(context, info)) {
        result.active = true;
        return false;
      }
      if (!info.exported || !hasPermission(info.permission)) {
        result.enabled = true;
        return false;
      }
      return true;
    } catch (PackageManager.NameNotFoundException unavailable) {
      return false;
    } catch (SecurityException restricted) {
      result.enabled = true;
    } catch (RuntimeException throwable) {
      result.done = true;
    }
    return false;
  }

  public final boolean isProviderReady(String authority, boolean requireWrite) {
    // Each check runs only if the previous one passed, so state names the first failing condition,
    // e.g. an exported, enabled system provider without the read permission gives
    // read_permission_denied. Only ready returns true.
    ProviderInfo info =
        context.getPackageManager().resolveContentProvider(authority, PackageManager.MATCH_DISABLED_COMPONENTS);
    String state;
    if (info == null) state = "missing";
    else if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) state = "not_system";
    else if (!ComponentChecker.isEnabled(context, info)) state = "not_enabled_system";
    else if (!info.exported) state = "not_exported";
    else if (!hasPermission(info.readPermission)) state = "read_permission_denied";
    else if (requireWrite && !hasPermission(info.writePermission)) {
      state = "write_permission_denied";
    } else {
      state = "ready";
    }
    // Flags are raised only for system providers: a disabled one marks disabled, and an export or
    // permission problem marks restricted. Missing and non-system providers are logged but raise
    // nothing.
    if (info != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
      if (!ComponentChecker.isEnabled(context, info)) result.active = true;
      else if (!info.exported
          || !hasPermission(info.readPermission)
          || (requireWrite && !hasPermission(info.writePermission))) {
        result.enabled = true;
      }
    }
    DiagnosticLog2.logInfo(
        "input.vendor.provider", "authority=" + authority + " write=" + requireWrite + " result=" + state);
    return "ready".equals(state);
  }

  public final ArrayList<IntentRequest> queryProviderSources(boolean signalProvider) {
    ArrayList<IntentRequest> sources = new ArrayList<>();
    try {
      String authority =
          signalProvider ? "com.skyworth.tv.sdk.provider" : "com.skyworth.tv.provider";
      if (!isProviderReady(authority, false)) return sources;
      ComponentName activity = skyworthActivity;
      // Signal-provider entries launch through the main activity, so it must be callable; plain
      // entries are dispatched through the signal provider's method call, so that provider must be
      // writable.
      if (signalProvider
          ? !isActivityCallable(activity)
          : !isProviderReady("com.skyworth.tv.sdk.provider", true)) return sources;
      String[] projection =
          signalProvider
              ? new String[] {"sourceName", "sourceIndex", "displayName", "signalState"}
              : new String[] {"sourceName", "sourceIndex", "displayName"};
      // try-with-resources closes the cursor on every exit, including the early return below.
      try (Cursor cursor =
          context
              .getContentResolver()
              .query(Uri.parse("content://" + authority + "/system/source_list"), projection, null, null, null)) {
        // A null cursor counts as a failure and returns before the empty check, so it never marks
        // empty.
        if (cursor == null) {
          result.done = true;
          DiagnosticLog2.logInfo("input.vendor.query", "provider=" + authority + " result=null_cursor");
          return sources;
        }
        // A missing column throws IllegalArgumentException, which the RuntimeException handler
        // records as a failure.
        int nameIndex = cursor.getColumnIndexOrThrow("sourceName");
        int indexColumn = cursor.getColumnIndexOrThrow("sourceIndex");
        int labelIndex = cursor.getColumnIndexOrThrow("displayName");
        HashSet<String> seen = new HashSet<>();
        while (cursor.moveToNext()) {
          String name = cursor.getString(nameIndex);
          if (name == null || name.isEmpty()) continue;
          int index = cursor.getInt(indexColumn);
          // Rows are deduplicated on name plus index, e.g. a second HDMI1:2 row is dropped while
          // HDMI1:3 is kept; rows without a name were already skipped.
          if (!seen.add(name + ":" + index)) continue;
          String label = cursor.getString(labelIndex);
          if (label == null || label.isEmpty()) label = name;
          Bundle extras = new Bundle();
          extras.putString("name", name);
          extras.putInt("index", index);
          // Signal entries wrap the bundle in an intent to the main activity; plain entries keep
          // the bundle with a null intent, which sends dispatchSelection down the provider-call
          // path.
          if (signalProvider) {
            extras.putString("displayname", label);
            extras.putInt("signal", cursor.getInt(cursor.getColumnIndexOrThrow("signalState")));
            sources.add(
                new IntentRequest(
                    label,
                    new Intent().setComponent(activity).putExtra("source", extras),
                    null,
                    authority + ":" + name,
                    "com.skyworth.tv",
                    inputTypeOf(name)));
          } else {
            sources.add(
                new IntentRequest(
                    label,
                    null,
                    extras,
                    authority + ":" + name,
                    "com.skyworth.tv",
                    inputTypeOf(name)));
          }
        }
      }
      // Reached only after a full read, so empty here means the provider answered with no usable
      // rows.
      if (sources.isEmpty()) result.paused = true;
    } catch (SecurityException throwable) {
      result.enabled = true;
      DiagnosticLog2.logFailure("input.vendor.enumeration.restricted", throwable);
    } catch (RuntimeException throwable) {
      result.done = true;
      DiagnosticLog2.logFailure("input.vendor.enumeration.failed", throwable);
    }
    return sources;
  }

}
