package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A grid of PreviewViewHolder tiles: the list lays out only the rows that fit, and D-pad focus
 * moving down past the last shown row scrolls the next row in and recycles the rows above.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GridFocusTest {

    /** Thirty focusable 100 px tiles, each tagged with its position. */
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
            return 30;
        }
    }

    @Test
    public void gridLaysOutVisibleRowsAndScrollsFocusIntoView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        GridLayoutManager layout = new GridLayoutManager(3);
        grid.setLayoutManager(layout);
        Tiles tiles = new Tiles();
        grid.setAdapter(tiles);
        FrameLayout root = new FrameLayout(activity);
        root.addView(grid, new FrameLayout.LayoutParams(600, 350));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();

        // Four rows of three fit in 350 px (the fourth only in part).
        assertEquals(12, grid.getChildCount());
        View third = grid.findViewHolderForAdapterPosition(5).itemView;
        assertEquals(400, third.getLeft());
        assertEquals(100, third.getTop());
        assertEquals(200, third.getWidth());

        View focused = grid.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(focused.requestFocus());
        for (int row = 0; row < 5; row++) {
            View next = focused.focusSearch(View.FOCUS_DOWN);
            assertNotNull(next);
            next.requestFocus(View.FOCUS_DOWN);
            focused = activity.getWindow().getDecorView().findFocus();
        }
        assertEquals("tile-16", focused.getTag());
        // The focused tile is wholly inside the list, and rows above were recycled, not kept.
        assertTrue(focused.getTop() >= 0 && focused.getBottom() <= grid.getHeight());
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        assertTrue(tiles.created < 30);
    }
}
