/*
 * Parses and validates one artifact entry of a component manifest, and throws IOException for
 * anything outside a fixed allow-list. The constructor checks the scalar fields first, then per-id
 * compatibility, then the download URL. It then builds the file map from ComponentFile entries and
 * checks their sizes against the declared expanded size. A constructed instance therefore holds an
 * allowed id/target pair, a GitHub release URL and 1 to 64 uniquely named files.
 */
package app.components;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ComponentArtifact {
    /**
     * Keyed by file name, in manifest order; ComponentHandle looks files up here by relative path.
     */
    public final LinkedHashMap files = new LinkedHashMap();
    public final String id;
    public final String target;
    public final String version;
    public final int minSdk;
    public final long bytes;
    public final long expandedBytes;
    public final String sha256;
    public final String url;

    public ComponentArtifact(JSONObject json) throws IOException, JSONException {
        new JSONObject(json.toString());
        String id = json.getString("id");
        this.id = id;
        String target = json.getString("target");
        this.target = target;
        String version = json.getString("version");
        this.version = version;
        // abi is only checked, not stored; if the key is missing, JSONException is thrown before
        // any validation.
        String abi = json.getString("abi");
        this.minSdk = json.getInt("minSdk");
        this.bytes = json.getLong("bytes");
        this.expandedBytes = json.getLong("expandedBytes");
        this.sha256 = json.getString("sha256");
        this.url = json.getString("url");
        // Every one of these must hold, or control skips to the final throw: bytes is capped at 64
        // MiB, expandedBytes at 128 MiB, and hostApi must be exactly 1.
        if (Arrays.asList("weather", "tailscale").contains(id) && Arrays.asList("tv", "phone").contains(target) && version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}") && json.getInt("hostApi") == 1 && this.sha256.matches("[0-9a-f]{64}") && this.bytes >= 1 && this.bytes <= 67108864 && this.expandedBytes >= 1 && this.expandedBytes <= 134217728) {
            // weather needs target tv, abi universal and minSdk 21; tailscale may use either
            // target but needs arm64-v8a and minSdk 26.
            boolean incompatible = (id.equals("weather") && (!target.equals("tv") || !abi.equals("universal") || this.minSdk != 21)) || (id.equals("tailscale") && (!abi.equals("arm64-v8a") || this.minSdk != 26));
            boolean invalidUrl = true;
            if (incompatible) {
                throw new IOException("组件系统或架构不兼容");
            }
            try {
                URI uri = new URI(this.url);
                boolean allowedPath = uri.getPath() != null && (uri.getPath().startsWith("/example-dev/quiet-tv-components/releases/download/") || uri.getPath().startsWith("/example-dev/quiet-tv/releases/download/"));
                // Accepts only an https URL on github.com with the default port and no user info,
                // query or fragment. The path must sit under one of the two release download paths
                // and contain no "..".
                if ("https".equals(uri.getScheme()) && "github.com".equals(uri.getHost()) && uri.getPort() == -1 && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null && allowedPath && !uri.getPath().contains("..")) {
                    invalidUrl = false;
                }
                if (invalidUrl) {
                    throw new IOException("组件下载地址无效");
                }
                JSONArray fileArray = json.getJSONArray("files");
                if (fileArray.length() < 1 || fileArray.length() > 64) {
                    throw new IOException("组件文件数量无效");
                }
                long totalBytes = 0;
                for (int i = 0; i < fileArray.length(); i++) {
                    ComponentFile componentFile = new ComponentFile(fileArray.getJSONObject(i));
                    // put returns the earlier entry when a name repeats, so a duplicate name
                    // rejects the whole artifact.
                    if (this.files.put(componentFile.name, componentFile) != null) {
                        throw new IOException("组件文件重复");
                    }
                    totalBytes += componentFile.bytes;
                }
                // The declared file sizes must add up exactly; for example, files of 100 and 200
                // bytes require expandedBytes 300. A tailscale artifact must also ship
                // libquietremote.so and nothing else.
                if (totalBytes != this.expandedBytes || (this.id.equals("tailscale") && (this.files.size() != 1 || !this.files.containsKey("libquietremote.so")))) {
                    throw new IOException("组件展开大小不匹配");
                }
                return;
            } catch (URISyntaxException e) {
                throw new IOException("组件下载地址无效", e);
            }
        }
        throw new IOException("组件版本或大小不兼容");
    }
}
