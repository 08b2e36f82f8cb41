package app.ui;

import android.graphics.Path;

/**
 * One path of a quiz artwork SVG with its fill colour, stroke colour and stroke width (0 means not
 * stroked), already transformed into the artwork's 440 by 340 space.
 */
public final class ArtworkShape {
    public final Path path;
    public final int fill;
    public final int strokeColor;
    public final float strokeWidth;

    public ArtworkShape(Path path, int fill, int strokeColor, float strokeWidth) {
        this.path = path;
        this.fill = fill;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }
}
