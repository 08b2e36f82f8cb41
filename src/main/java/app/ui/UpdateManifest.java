/*
 * Builds an update manifest from JSON, with versionName and channel required and the version
 * parsed as a check. Only the channels test, stable, experimental and independent are accepted,
 * and any other channel throws IOException before the notes or artifacts are read. Features and
 * fixes are parsed as note lists. Each artifact becomes an ApkMetadata that receives this
 * manifest.
 */
package app.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManifest {
    public final ArrayList artifacts;
    public final String channel;
    public final List features;
    public final List fixes;
    public final String versionName;

    public UpdateManifest(JSONObject jSONObject) throws IOException, JSONException {
        ArrayList arrayList = new ArrayList();
        this.artifacts = arrayList;
        this.versionName = jSONObject.getString("versionName");
        String string = jSONObject.getString("channel");
        this.channel = string;
        // The parsed version is not kept, so only this call's exceptions or side effects matter.
        PackageCatalog.parseVersion(this.versionName);
        if (Arrays.asList(new String[]{"test", "stable", "experimental", "independent"}).contains(string)) {
            this.features = PackageCatalog.parseUpdateNotes(jSONObject.getJSONArray("features"));
            this.fixes = PackageCatalog.parseUpdateNotes(jSONObject.getJSONArray("fixes"));
            JSONArray jSONArray = jSONObject.getJSONArray("artifacts");
            for (int i = 0; i < jSONArray.length(); i++) {
                // Artifacts go into the list already held by the field, and each ApkMetadata gets
                // this before the constructor finishes.
                arrayList.add(new ApkMetadata(this, jSONArray.getJSONObject(i)));
            }
            return;
        }
        throw new IOException("Invalid update channel");
    }
}
