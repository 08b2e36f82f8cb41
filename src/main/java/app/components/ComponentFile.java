/*
 * Parses one file entry and rejects it unless the name is a single path component of 1 to 96
 * letters, digits, dots, underscores or hyphens that starts with a letter or digit, the hash is 64
 * lowercase hex characters, and the size is from 1 byte to 64 MiB.
 */
package app.components;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ComponentFile {
    public final String name;
    public final String sha256;
    public final long bytes;

    public ComponentFile(JSONObject value) throws IOException, JSONException {
        this.name = value.getString("name");
        this.sha256 = value.getString("sha256");
        this.bytes = value.getLong("bytes");
        if (this.name.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,95}") && !this.name.contains("..") && this.sha256.matches("[0-9a-f]{64}") && this.bytes >= 1 && this.bytes <= 67108864) {
            return;
        }
        throw new IOException("组件文件清单无效");
    }
}
