package app.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import app.graphics.PathParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Icon path data as VectorIcon parses it: arcs, relative and repeated commands, bad data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorIconPathTest {
    private static RectF bounds(VectorIcon icon) {
        RectF rect = new RectF();
        icon.path.computeBounds(rect, true);
        return rect;
    }

    @Test
    public void twoLargeArcsMakeTheClockFace() {
        // "M 22 12 A 10 10 0 1 0 2 12 A 10 10 0 1 0 22 12 Z ..." is a circle of radius 10 at 12,12.
        RectF rect = bounds(new VectorIcon("clock"));
        assertEquals(2f, rect.left, 0.05f);
        assertEquals(2f, rect.top, 0.05f);
        assertEquals(22f, rect.right, 0.05f);
        assertEquals(22f, rect.bottom, 0.05f);
    }

    @Test
    public void repeatedPairsAfterRelativeMoveAreLines() {
        // "M 0 0 m 7 7 10 10 -5 5 V 2 l 5 5 L 7 17": the pairs after m are relative line-tos.
        RectF rect = bounds(new VectorIcon("bluetooth"));
        assertEquals(0f, rect.left, 0.01f);
        assertEquals(0f, rect.top, 0.01f);
        assertEquals(17f, rect.right, 0.01f);
        assertEquals(22f, rect.bottom, 0.01f);
    }

    @Test(expected = IllegalArgumentException.class)
    public void moveWithoutItsSecondNumberIsRefused() {
        PathParser.parse("M 10");
    }
}
