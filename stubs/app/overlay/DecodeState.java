package app.overlay;

import app.core.ByteBuffer2;

/**
 * Stand-in for media3's PgsParser.CueBuilder, under the app's name: the plane and bitmap
 * geometry, the 256-entry palette (colors) and the RLE bitmap data of one PGS display set.
 */
public final class DecodeState {
    public final ByteBuffer2 bitmapData = new ByteBuffer2();
    public final int[] colors = new int[256];
    public boolean colorsSet;
    public int planeWidth;
    public int planeHeight;
    public int bitmapX;
    public int bitmapY;
    public int bitmapWidth;
    public int bitmapHeight;
}
