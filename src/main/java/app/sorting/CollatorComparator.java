package app.sorting;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import app.ui.GeoResult;
import app.ui.WeatherRegions;

/**
 * Orders search results for a query. Kind 5 ranks weather places: a name equal to the query
 * first, then names starting with it, then cities before districts, and last the Chinese
 * collation order of the names.
 */
public final class CollatorComparator implements Comparator<Object> {
    public final int kind;
    public final String query;
    public final Collator collator = Collator.getInstance(Locale.CHINA);

    public CollatorComparator(int kind, String query) {
        this.kind = kind;
        this.query = WeatherRegions.normalizeName(query);
    }

    public final int rank(GeoResult place) {
        String name = WeatherRegions.normalizeName(place.title);
        if (name.equals(query)) return 0;
        return name.startsWith(query) ? 1 : 2;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (kind) {
            case 5:
            default: {
                GeoResult a = (GeoResult) first;
                GeoResult b = (GeoResult) second;
                int order = Integer.compare(rank(a), rank(b));
                if (order != 0) return order;
                order = Integer.compare(a.count, b.count);
                return order != 0 ? order : collator.compare(a.title, b.title);
            }
        }
    }
}
