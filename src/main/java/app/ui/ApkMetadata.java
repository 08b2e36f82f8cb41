package app.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One installable APK of a release in the signed update manifest: its identity (artifact id,
 * package, build), where to fetch it (url, bytes, sha256) and what it needs (signers, minimum SDK,
 * native ABIs, system tier and home form). The release it belongs to is {@link #owner}.
 */
public final class ApkMetadata {
    public final UpdateManifest owner;
    public final String artifactId;
    public final String packageName;
    public final long versionCode;
    public final String url;
    public final long bytes;
    public final String sha256;
    public final List<String> signerSha256;
    public final int minSdk;
    public final List<String> abis;
    public final String compatibility;
    public final String homeMode;

    public ApkMetadata(UpdateManifest owner, JSONObject json) throws IOException, JSONException {
        this.owner = owner;
        artifactId = json.getString("id");
        packageName = json.getString("packageName");
        versionCode = json.getLong("versionCode");
        url = json.getString("url");
        bytes = json.getLong("bytes");
        sha256 = json.getString("sha256");
        minSdk = json.getInt("minSdk");
        compatibility = json.optString("compatibility", "standard");
        homeMode = json.optString("homeMode", "standard");
        signerSha256 = readStrings(json.getJSONArray("signerSha256"));
        abis = readStrings(json.optJSONArray("abis"));
        if (artifactId.isEmpty() || packageName.isEmpty() || versionCode < 1 || bytes < 1
                || !sha256.matches("[0-9a-f]{64}") || signerSha256.isEmpty()
                || !url.startsWith("https://")) {
            throw new IOException("Invalid update artifact");
        }
        for (String signer : signerSha256) {
            if (!signer.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid update signer");
            }
        }
    }

    public static List<String> readStrings(JSONArray array) throws JSONException {
        ArrayList<String> values = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        }
        return Collections.unmodifiableList(values);
    }

    /**
     * The installed build is described by the loader as PackageCatalog reads it: key is the
     * version name, error the package, version the build code, pendingParts the SDK level,
     * listener the supported ABIs and tracker the signer digests. The checks are the ones that
     * PackageCatalog.explainNoUpdate names, in the same order.
     */
    public boolean isUpdateFor(DeviceSnapshot installed) {
        if (PackageCatalog.compareVersions(owner.versionName, (String) installed.key) <= 0) {
            return false;
        }
        if (!packageName.equals(installed.error)) {
            return false;
        }
        if (!PackageCatalog.isStandardTier(compatibility) || !homeMode.equals("standard")) {
            return false;
        }
        if (!owner.channel.equals("test") && !"stable".equals(owner.channel)) {
            return false;
        }
        if (!new HashSet<>(signerSha256).equals(new HashSet<>((List) installed.tracker))) {
            return false;
        }
        if (minSdk > installed.pendingParts || versionCode <= installed.version) {
            return false;
        }
        return priority(installed) >= 0;
    }

    /**
     * Lower is better: the index of the first device ABI this APK carries, or the count of device
     * ABIs for an APK without native code. -1 means it carries no ABI the device runs.
     */
    public int priority(DeviceSnapshot installed) {
        List supported = (List) installed.listener;
        if (abis.isEmpty()) {
            return supported == null ? 0 : supported.size();
        }
        if (supported != null) {
            for (int i = 0; i < supported.size(); i++) {
                if (abis.contains(supported.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }
}
