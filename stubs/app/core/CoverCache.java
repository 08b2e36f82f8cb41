package app.core;

/** Stand-in for media3's Size, under the app's name: a width and height in pixels. */
public final class CoverCache {
    public final int width;
    public final int height;

    public CoverCache(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
