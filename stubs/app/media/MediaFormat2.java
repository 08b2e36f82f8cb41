package app.media;

/**
 * Stand-in for media3's Format, under the app's name: what is known of one media track. Unknown
 * numbers are -1.
 */
public final class MediaFormat2 {
    public String id;
    public String label;
    public String mimeType;
    public String codecs;
    public int width = -1;
    public int height = -1;
    public float frameRate = -1f;
    public int averageBitrate = -1;
    public int peakBitrate = -1;
    public int sampleRate = -1;

    public MediaFormat2() {
    }

    /**
     * The format StatusCodes.notifySession announces for a session: nothing is known of
     * its track yet, so every field keeps its unknown value.
     */
    public MediaFormat2(Session session) {
    }

    public MediaFormat2(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }
}
