/*
 * Immutable place result carrying an id, display texts, a category, a count, optional coordinates,
 * a query value and a note. Its helpers join the texts into one display line without repeating
 * equal parts.
 */
package app.ui;

public final class GeoResult {
    public final double latitude;
    public final double longitude;
    public final String query;
    public final String id;
    public final String title;
    public final String primaryText;
    public final String secondaryText;
    public final String category;
    public final int count;
    public final String note;

    /**
     * Short form without coordinates: latitude and longitude are NaN and note is empty. queryText
     * goes into category and suggestionCount into count, and query is the place id only when it
     * matches WeatherRegions.ADCODE_PATTERN, otherwise empty.
     */
    public GeoResult(String placeId, String nameText, String line, String status, String queryText, int suggestionCount) {
        this(placeId, nameText, line, status, queryText, suggestionCount, Double.NaN, Double.NaN, WeatherRegions.ADCODE_PATTERN.matcher(placeId).matches() ? placeId : "", "");
    }

    public GeoResult(String placeId, String nameText, String line, String status, String category, int count, double latitude, double longitude, String query, String note) {
        this.id = placeId;
        this.title = nameText;
        this.primaryText = line;
        this.secondaryText = status;
        this.category = category;
        this.count = count;
        this.latitude = latitude;
        this.longitude = longitude;
        this.query = query;
        this.note = note;
    }

    /**
     * Primary text, then two spaces and the secondary text unless it is empty or equal to the
     * primary text or title; primary "Main St", secondary "District", title "Cafe" gives "Main St
     * District".
     */
    public final String summaryLine() {
        StringBuilder detail = new StringBuilder().append(primaryText);
        String supplementary = secondaryText;
        StringBuilder append = detail.append(supplementary.isEmpty() || supplementary.equals(primaryText) || supplementary.equals(title) ? "" : "  " + supplementary);
        return append.toString();
    }

    /**
     * Title, then two spaces and summaryLine, which is left out when empty or equal to the title,
     * so a summary identical to the title is not shown twice.
     */
    public final String displayLine() {
        StringBuilder display = new StringBuilder().append(title);
        String summary = summaryLine();
        return display.append(summary.isEmpty() || summary.equals(title) ? "" : "  " + summary).toString();
    }

    public final boolean hasLocation() {
        // Validity, including the NaN coordinates set by the short constructor, is decided by
        // WeatherRegions.isValidCoordinate.
        return WeatherRegions.isValidCoordinate(latitude, longitude);
    }
}
