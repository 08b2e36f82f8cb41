/*
 * Holds one maintenance record and matches it to a WallpaperEntry: kind must equal the image
 * source, two kinds compare id with key, and the others compare key with url or 8- or 12-digit
 * date strings.
 */
package app.ui;

public final class MaintenanceEntry {
    public String id;
    public String key;
    public String group;
    public String title;
    public String kind;
    public String date;
    public String source;
    public long updatedAt;
    public Object extra;

    public MaintenanceEntry() {
        id = "";
    }

    public boolean isSameAs(WallpaperEntry image) {
        if (image == null || !kind.equals(image.source)) return false;
        if ("movie-daily".equals(kind)) return !id.isEmpty() && id.equals(image.key);
        if ("spotlight-cn".equals(kind)) return !id.isEmpty() && id.equals(image.key);
        if (key.equals(image.url)) return true;
        // Digit dates compare as strings, so an entry dated 12345678 matches an upstream of
        // 12345679 but not an equal one.
        return date.matches("[0-9]{8}([0-9]{4})?") && image.upstream.matches("[0-9]{8}([0-9]{4})?") && date.compareTo(image.upstream) < 0;
    }

    public MaintenanceEntry(int unused) {
    }
}
