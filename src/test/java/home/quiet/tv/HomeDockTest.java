package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.ChildModeStore;
import app.ui.DockLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home dock with three apps: its panel follows show-dock-background, the dock-size slider
 * resizes it at once, and with magnify on the focused tile is the larger one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeDockTest {

    private static HomeActivity startWithDock() throws Exception {
        ArrayList<String> dock = new ArrayList<>(Arrays.asList("com.example.alpha", "com.example.beta", "com.example.gamma"));
        for (String pkg : dock) HomeActivityTest.addTvApp(pkg, pkg.substring(12));
        new ChildModeStore(RuntimeEnvironment.getApplication(), 2).saveDock(dock);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeSortTest.settle(home);
        assertEquals(3, home.dockTiles.size());
        return home;
    }

    private static FrameLayout.LayoutParams tile(HomeActivity home, int index) {
        return (FrameLayout.LayoutParams) ((View) home.dockTiles.get(index)).getLayoutParams();
    }

    /** Alpha of the dock's own drawing just inside the panel's left edge, beside the first tile. */
    private static int panelAlpha(DockLayout dock) {
        Bitmap bitmap = Bitmap.createBitmap(dock.getWidth(), dock.getHeight(), Bitmap.Config.ARGB_8888);
        dock.draw(new Canvas(bitmap));
        return Color.alpha(bitmap.getPixel(Math.round(dock.bounds.left) + 4, Math.round(dock.bounds.centerY())));
    }

    @Test
    public void threeDockAppsShowThePanelUnlessTheBackgroundIsOff() throws Exception {
        HomeActivity home = startWithDock();
        DockLayout dock = home.dockView;
        assertTrue(dock.bounds.left < tile(home, 0).leftMargin
                && dock.bounds.right > tile(home, 2).leftMargin + tile(home, 2).width);
        assertTrue(panelAlpha(dock) > 0);
        home.getSharedPreferences("desktop-settings", 0).edit().putBoolean("show-dock-background", false).commit();
        assertEquals(0, panelAlpha(dock));
    }

    @Test
    public void theDockSizeSliderResizesTheDockAtOnce() throws Exception {
        HomeActivity home = startWithDock();
        float panel = home.dockView.bounds.width();
        int tile = tile(home, 1).width;
        // The quick-controls slider previews its value through postFeedback (DispatchTask4 kind 6).
        HomeActivity.postFeedback("dockScale", 70);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.dockView.bounds.width() < panel);
        assertTrue(tile(home, 1).width < tile);
    }

    @Test
    public void withMagnifyOnTheFocusedDockTileIsTheLargerOne() throws Exception {
        HomeActivity home = startWithDock();
        HomeActivityTest.press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, home.dockFocusIndex);
        assertTrue(tile(home, 1).width > tile(home, 0).width);
        assertTrue(tile(home, 1).width > tile(home, 2).width);
    }

    @Test
    public void downFromTheDockReachesTheAppsAndUpReturnsToTheDockThenTheHeader() throws Exception {
        HomeActivity home = startWithDock();
        View hero = (View) home.homeLayout.getParent();
        HomeActivityTest.press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The grid scrolls the apps row into view, and its tile (not the dock's) takes the focus ring.
        assertTrue(hero.getTop() < 0 && home.focusedTile.compact && home.focusedTile.getParent() == home.tileGrid);
        assertTrue(home.focusedTile.getBottom() <= home.tileGrid.getHeight() && home.focusedIndex >= 0);
        assertEquals(home.focusedApp(), home.focusedTile.item);
        HomeActivityTest.press(home, KeyEvent.KEYCODE_DPAD_UP);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(home.dockTiles.get(0), home.focusedTile);
        assertEquals(0, hero.getTop());
        HomeActivityTest.press(home, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(home.homeLayout.buttonViews.get(home.focusedButtonIndex).isSelected());
    }

    @Test
    public void theTopLeftTitleNamesTheFocusedDockAppAndBelowHidesIt() throws Exception {
        HomeActivity home = startWithDock();
        HomeActivityTest.press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.GONE, home.titleLabel.getVisibility());
        home.getSharedPreferences("desktop-settings", 0).edit().putString("app-title-position", "top-left").commit();
        HomeActivityTest.press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, home.titleLabel.getVisibility());
        assertEquals("gamma", home.titleLabel.getText().toString());
        HomeActivityTest.press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("beta", home.titleLabel.getText().toString());
    }
}
