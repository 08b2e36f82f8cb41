package app.vobsub;

import android.graphics.Rect;

import java.util.Arrays;

import app.core.ReceivedApkRequest;

/**
 * Stand-in for media3's VobsubParser.CueBuilder, under the app's name: the palette from the
 * stream's extra data, the plane size, the four colours and the bounds of one subpicture, and its
 * two interlaced RLE fields.
 */
public final class PaletteState {
    public int[] palette;
    public final int[] colors = new int[4];
    public boolean hasSize;
    public boolean hasColors;
    public Rect bounds;
    public int firstFieldOffset = -1;
    public int secondFieldOffset = -1;
    public int planeWidth;
    public int planeHeight;

    /** The palette entry for index, or entry 0 when the index is out of range. */
    public static int paletteColor(int[] palette, int index) {
        return index >= 0 && index < palette.length ? palette[index] : palette[0];
    }

    /** The colour with a 4-bit alpha (0 transparent, 15 opaque). */
    public static int applyAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha * 17) << 24);
    }

    /** Decodes one field (even or odd rows) of run-length coded pixels into pixels. */
    public void decodeField(ReceivedApkRequest bits, boolean evenField, Rect rect, int[] pixels) {
        int width = rect.width();
        int height = rect.height();
        int x = 0;
        int y = evenField ? 0 : 1;
        int out = y * width;
        while (y < height) {
            int value = 0;
            int colorIndex;
            int length;
            boolean ended = false;
            for (int limit = 1; value < limit && limit <= 0x40; limit <<= 2) {
                if (bits.bitsLeft() < 4) {
                    ended = true;
                    break;
                }
                value = (value << 4) | bits.readBits(4);
            }
            if (ended) return;
            colorIndex = value & 3;
            length = value < 4 ? width : value >> 2;
            length = Math.min(length, width - x);
            if (length > 0) {
                Arrays.fill(pixels, out, out + length, colors[colorIndex]);
                out += length;
                x += length;
            }
            if (x >= width) {
                y += 2;
                x = 0;
                out = y * width;
                bits.byteAlign();
            }
        }
    }
}
