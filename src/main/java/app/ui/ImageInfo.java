package app.ui;

/**
 * Probed facts about a video draft: pixel size, MIME type, duration in milliseconds, frame rate,
 * rotation in degrees and pixel aspect ratio. A draft whose info is null is a still image.
 */
public final class ImageInfo {
    public int width;
    public int height;
    public String mime;
    public long duration;
    public float fps;
    public int rotation;
    public float pixelRatio = 1.0f;
}
