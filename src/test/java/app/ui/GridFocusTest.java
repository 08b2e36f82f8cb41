package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import home.quiet.tv.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home grid's layout pieces (TvGridLayoutManager, HomeSpanLookup) over PreviewViewHolder
 * tiles: the first two rows span the grid, tiles fill the columns, only rows that fit are laid
 * out, focus held off while quick controls launch does not scroll, and otherwise D-pad focus past
 * the last shown row scrolls the next row in.
 */
@RunWith(RobolectricTestRunner.class)
public class GridFocusTest {

    /** Thirty-two focusable 100 px tiles, each tagged with its position. */
    static final class Tiles extends RecyclerView.Adapter<PreviewViewHolder> {
        int created;

        @Override
        public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            created++;
            TextView tile = new TextView(parent.getContext());
            tile.setFocusable(true);
            tile.setFocusableInTouchMode(true);
            tile.setLayoutParams(new RecyclerView.LayoutParams(-1, 100));
            return new PreviewViewHolder(tile);
        }

        @Override
        public void onBindViewHolder(PreviewViewHolder holder, int position) {
            holder.itemView.setTag("tile-" + position);
        }

        @Override
        public int getItemCount() {
            return 32;
        }
    }

    @Test
    public void homeGridLaysOutRowsAndScrollsFocusIntoView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
        home.columns = 3;
        RecyclerView grid = new RecyclerView(activity);
        TvGridLayoutManager layout = new TvGridLayoutManager(home, 3);
        layout.setSpanSizeLookup(new HomeSpanLookup(home));
        grid.setLayoutManager(layout);
        Tiles tiles = new Tiles();
        grid.setAdapter(tiles);
        FrameLayout root = new FrameLayout(activity);
        root.addView(grid, new FrameLayout.LayoutParams(600, 350));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();

        // Rows: tile 0, tile 1, tiles 2-4, and tiles 5-7 only in part.
        assertEquals(8, grid.getChildCount());
        assertEquals(600, grid.findViewHolderForAdapterPosition(0).itemView.getWidth());
        View lastShown = grid.findViewHolderForAdapterPosition(7).itemView;
        assertEquals(400, lastShown.getLeft());
        assertEquals(300, lastShown.getTop());
        assertEquals(200, lastShown.getWidth());

        // While quick controls launch, focus on the cut-off row leaves the grid where it is.
        home.launchingQuickControls = true;
        assertTrue(lastShown.requestFocus());
        assertEquals(300, lastShown.getTop());
        home.launchingQuickControls = false;

        View focused = grid.findViewHolderForAdapterPosition(3).itemView;
        assertTrue(focused.requestFocus());
        for (int row = 0; row < 5; row++) {
            View next = focused.focusSearch(View.FOCUS_DOWN);
            assertNotNull(next);
            next.requestFocus(View.FOCUS_DOWN);
            focused = activity.getWindow().getDecorView().findFocus();
        }
        assertEquals("tile-18", focused.getTag());
        // The focused tile is wholly inside the list, and rows above were recycled, not kept.
        assertTrue(focused.getTop() >= 0 && focused.getBottom() <= grid.getHeight());
        assertTrue(layout.findFirstVisibleItemPosition() > 2);
        assertTrue(tiles.created < 32);
    }
}
