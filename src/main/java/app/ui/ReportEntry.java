/*
 * Mutable record with a key and timestamp fixed at creation. Status starts as "unknown", the other
 * text fields as empty strings, the JSON objects as null and attempts as zero.
 */
package app.ui;

import org.json.JSONObject;

public final class ReportEntry {
    public final String key;
    public final long timestamp;
    public String status = "unknown";
    public String source = "";
    public String detail = "";
    public String reason = "";
    public JSONObject payload;
    public JSONObject extras;
    public int attempts;

    public ReportEntry(String key, long timestamp) {
        this.key = key;
        this.timestamp = timestamp;
    }
}
