package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Region search over the bundled weather/regions.json and weather/places.json. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRegionsTest {
    @Test
    public void cityDistrictAndPlaceAreFound() {
        WeatherRegions regions = WeatherRegions.getInstance(RuntimeEnvironment.getApplication());
        List found = regions.search("武汉", 20);
        assertEquals("420100", ((GeoResult) found.get(0)).id);
        GeoResult district = (GeoResult) regions.search("洪山", 5).get(0);
        assertEquals("420111", district.id);
        assertEquals("420100", district.category);
        GeoResult place = (GeoResult) regions.search("光谷广场", 5).get(0);
        assertEquals("place-wuhan-guanggu", place.id);
        assertTrue(place.hasLocation());
        assertTrue(regions.search("北京", 5).stream().noneMatch(r -> ((GeoResult) r).count == 0));
    }
}
