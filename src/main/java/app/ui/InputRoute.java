/*
 * Holds a saved input route as kind, id, label and scope. It serializes to JSON and validates the
 * data when read back. loadVendorRoutes builds vendor routes from intent requests that came from
 * settings and drops ambiguous ids. matches compares kind, id and scope but ignores the label.
 * resolve turns the first matching available route into a launcher and discards the result if the
 * device profile description changed while resolving.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.tv.TvInputInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class InputRoute {
	public final String kind;

	public final String id;

	public final String label;

	public final String scope;

	public InputRoute(String kind, String id, String label, String scope) {
		this.kind = kind;
		this.id = id;
		this.label = label;
		this.scope = scope;
	}

	/**
	 * Example: package "pkg" with versionCode 12 and lastUpdateTime 500 gives "pkg:12:500". Throws
	 * when the package is not installed.
	 */
	public static String packageStamp(Context context, String packageName) throws PackageManager.NameNotFoundException {
		final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
		return packageName + ":" + info.versionCode + ":" + info.lastUpdateTime;
	}

	public static InputRoute fromJson(String value) {
		try {
			final JSONObject source = new JSONObject(value);
			final String kind = source.getString("kind");
			final String id = source.getString("id");
			final String label = source.getString("label");
			final String scope = source.getString("scope");
			// Any kind other than standard, vendor or adb, or an empty field, yields null. A
			// missing key throws JSONException, which also yields null.
			return ("standard".equals(kind) || "vendor".equals(kind) || "adb".equals(kind)) && !id.isEmpty() && !label.isEmpty()
					&& !scope.isEmpty() ? new InputRoute(kind, id, label, scope) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	public static ArrayList loadVendorRoutes(Context context, ArrayList routes) {
		final ArrayList values = new ArrayList();
		final Iterator at = routes.iterator();
		while (at.hasNext()) {
			final IntentRequest route = (IntentRequest) at.next();
			try {
				// Only requests that came from settings become routes. A failure on one request is
				// logged and that request is skipped.
				if (route.fromSettings) {
					values.add(new InputRoute("vendor", route.action, route.title, PackageVersions.computeFingerprint(context, route)));
				}
			} catch (Exception e) {
				DiagnosticLog2.logInfo("input.saved.inspect", "vendor route unavailable");
			}
		}
		removeDuplicates(values);
		return values;
	}

	/**
	 * Every route whose kind:id occurs more than once is removed, including the first copy:
	 * [vendor:A, vendor:A, vendor:B] becomes [vendor:B]. Scope is not part of the key.
	 */
	public static void removeDuplicates(ArrayList values) {
		final HashMap counts = new HashMap();
		final Iterator counting = values.iterator();
		while (counting.hasNext()) {
			final InputRoute value = (InputRoute) counting.next();
			final String key = value.kind + ":" + value.id;
			counts.put(key, (counts.containsKey(key) ? ((Integer) counts.get(key)).intValue() : 0) + 1);
		}
		final Iterator filtered = values.iterator();
		while (filtered.hasNext()) {
			final InputRoute value = (InputRoute) filtered.next();
			if (((Integer) counts.get(value.kind + ":" + value.id)).intValue() != 1) {
				filtered.remove();
			}
		}
	}

	public final boolean isInstalled(Context context) {
		// Non-adb routes count as installed when any standard route built from the merged inputs
		// matches. Adb routes count when resolveRoute returns a result without throwing.
		if (!"adb".equals(kind)) {
			for (Object route : AppHelpers.collectStandardRoutes(context, new ConfigTask(context, 1).loadMergedInputs())) {
				if (matches((InputRoute) route)) {
					return true;
				}
			}
			return false;
		}
		try {
			return AppHelpers.resolveRoute(context, this, null) != null;
		} catch (Exception e) {
			return false;
		}
	}

	public final String toJson() {
		try {
			return new JSONObject().put("kind", kind).put("id", id).put("label", label).put("scope", scope).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public final boolean matches(InputRoute other) {
		return other != null && kind.equals(other.kind) && id.equals(other.id) && scope.equals(other.scope);
	}

	public final DeviceProfile resolve(Context context) throws PackageManager.NameNotFoundException {
		if ("adb".equals(kind)) {
			return AppHelpers.resolveRoute(context, this, null);
		}
		// The profile description is captured before resolving and compared again at the end.
		final String topic = TvInputLauncher.describeProfile(context);
		final ConfigTask settings = new ConfigTask(context, 1);
		final SnapshotState snapshot = settings.loadMergedInputs();
		TvInputLauncher result = null;
		final Iterator available = AppHelpers.collectStandardRoutes(context, snapshot).iterator();
		while (available.hasNext()) {
			final InputRoute route = (InputRoute) available.next();
			if (!matches(route)) {
				continue;
			}
			// Only the first matching route is resolved
			if ("vendor".equals(kind)) {
				final Iterator vendor = snapshot.settings.entries.iterator();
				while (vendor.hasNext()) {
					final IntentRequest candidate = (IntentRequest) vendor.next();
					if (id.equals(candidate.action)) {
						result = new TvInputLauncher(context, null, candidate, null);
						break;
					}
				}
			} else if ("standard".equals(kind)) {
				final Iterator standard = snapshot.entries.iterator();
				while (standard.hasNext()) {
					final TvInputInfo entry = (TvInputInfo) standard.next();
					if (id.equals(entry.getId())) {
						final TvInputInfo source = settings.resolvePassthroughInput(entry);
						if (source != null) {
							result = new TvInputLauncher(context, source, null, null);
							final String packageName = entry.getServiceInfo().packageName;
							result.packageProfiles.put(packageName, PackageVersions.packageFingerprint(context, packageName));
							result.addIntent(context, settings.routeIntent(entry));
							if (result.intents.isEmpty()) {
								result = null;
							}
						}
						break;
					}
				}
			}
			break;
		}
		// If the profile description changed during resolution, the result is discarded and null
		// is returned.
		return topic.equals(TvInputLauncher.describeProfile(context)) ? result : null;
	}
}
