/*
 * Immutable pairing of a DesktopBackup with its associated JSON payload.
 */
package app.ui;

import org.json.JSONObject;

public final class JsonEntry {
    public final DesktopBackup request;
    public final JSONObject payload;

    public JsonEntry(DesktopBackup request, JSONObject payload) {
        this.request = request;
        this.payload = payload;
    }
}
