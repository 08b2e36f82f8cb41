package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page 1 (dock and home order): a reordered list is saved, a list that drops an entry is refused. */
@RunWith(RobolectricTestRunner.class)
public class HomeOrderTest {

    @Test
    public void reorderIsSaved() {
        Context context = RuntimeEnvironment.getApplication();
        HomePrefs prefs = new HomePrefs(context, 0);
        ArrayList<String> original = new ArrayList<>(Arrays.asList("com.a", "com.b", "com.c"));
        ArrayList<String> moved = new ArrayList<>(Arrays.asList("com.c", "com.a", "com.b"));
        assertTrue(prefs.saveHomeOrder(moved, original));
        assertEquals(moved, new HomePrefs(context, 0).getPackageOrder());
    }

    @Test
    public void orderMissingAnEntryIsRefused() {
        HomePrefs prefs = new HomePrefs(RuntimeEnvironment.getApplication(), 0);
        try {
            prefs.saveHomeOrder(new ArrayList<>(Arrays.asList("com.a", "com.a")),
                    new ArrayList<>(Arrays.asList("com.a", "com.b")));
            fail("a list with a duplicate must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
