/*
 * Immutable record of an archive's id, name, byte size, creation time and fingerprint, which
 * toJson turns into a JSON object.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticArchive {
    public final long bytes;
    public final long created;
    public final String id;
    public final String fingerprint;
    public final String name;

    public DiagnosticArchive(final String id, final String name, final long bytes, final long created, final String fingerprint) {
        this.id = id;
        this.name = name;
        this.bytes = bytes;
        this.created = created;
        this.fingerprint = fingerprint;
    }

    public final JSONObject toJson() throws JSONException {
        // The fingerprint is written under the key diagnosticFingerprint, not its field name, and
        // readers of this JSON must use that key.
        return new JSONObject().put("id", id).put("name", name).put("bytes", bytes).put("created", created).put("diagnosticFingerprint", fingerprint);
    }
}
