/*
 * Parses and validates one TV input launch entry from JSON, keeping string, boolean and integer
 * extras, and builds the matching Intent. Any invalid entry throws JSONException during
 * construction, so an existing instance has passed every check.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class TvInputProfile {
    public final String type;
    public final String component;
    public final String packageName;
    public final String action;
    public final String requiredFeature;
    public final String labelZh;
    public final String labelEn;
    public final boolean preferPanel;
    public final boolean foregroundService;
    public final Bundle extras = new Bundle();
    public TvInputProfile(JSONObject json) throws JSONException {
        component = json.optString("component");
        packageName = json.optString("package");
        type = json.getString("type");
        action = json.optString("action");
        requiredFeature = json.optString("requiredFeature");
        labelZh = json.getString("labelZh");
        labelEn = json.getString("labelEn");
        preferPanel = json.optBoolean("preferPanel");
        foregroundService = json.optBoolean("foregroundService");
        // A foreground launch is accepted only for the service type.
        if (foregroundService && !"service".equals(type)) throw new JSONException(
                "Foreground launch requires a service");
        // The type must be activity, service or receiver, and both labels must be non-empty. A
        // component excludes a package and must look like a.b/C, and a package must be dotted like
        // a.b. Either a component or an action is needed, and non-activity types always need an
        // action.
        if (!("activity".equals(type) || "service".equals(type)
                || "receiver".equals(type)) || labelZh.isEmpty()
                || labelEn.isEmpty() || !component.isEmpty()
                && (!packageName.isEmpty()
                || !component.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+/[A-Za-z0-9_.$]+"))
                || !packageName.isEmpty() && !packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")
                || component.isEmpty() && action.isEmpty()
                || !"activity".equals(type) && action.isEmpty())
            throw new JSONException("Invalid TV input profile");
        JSONObject values = json.optJSONObject("extras");
        // An extras key that is present but not an object, such as a string, is rejected instead
        // of ignored.
        if (json.has("extras") && values == null) throw new JSONException("Invalid TV input extras");
        if (values != null) for (Iterator<String> i = values.keys(); i.hasNext();) {
            String key = i.next();
            Object value = values.get(key);
            // Only strings, booleans and integers are kept; a value such as 1.5 or a nested object
            // throws.
            if (value instanceof String string) extras.putString(key, string);
            else if (value instanceof Boolean bool) extras.putBoolean(key, bool);
            else if (value instanceof Integer integer) extras.putInt(key, integer);
            else throw new JSONException("Unsupported TV input extra");
        }
    }

    public final Intent toIntent() {
        Intent intent = new Intent();
        if (!action.isEmpty()) intent.setAction(action);
        // A component takes priority; the package is set only when no component is given.
        if (component.isEmpty()) {
            if (!packageName.isEmpty()) intent.setPackage(packageName);
        } else {
            intent.setComponent(ComponentName.unflattenFromString(component));
        }
        return intent.putExtras(extras);
    }
}
