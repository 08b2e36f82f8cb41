/*
 * Holds theme metadata and answers a few questions about it: whether it is user-defined, what name
 * to display, and whether it is a video.
 */
package app.ui;

public final class ThemeInfo {
    public final String themeId;
    public final String fallbackName;
    public final int width;
    public final int height;
    public final long timestamp;
    public final String type;
    public final String extra;
    public final long length;
    public final float scale;
    public final int count;
    public final float ratio;
    /**
     * These fields stay "unknown" unless assigned after construction.
     */
    public String deviceName = "unknown";
    public String deviceModel = "unknown";

    public ThemeInfo(String id, String name, int width, int height, long modifiedAt) {
        // The short form describes an image, with an empty extra string, zero length, scale and
        // count, and a ratio of 1.
        this(id, name, width, height, modifiedAt, "image", "", 0L, 0F, 0, 1F);
    }

    /**
     * Fields are taken positionally, so scale gets ratio, count gets videoDuration and ratio gets
     * imageRatio.
     */
    public ThemeInfo(String id, String name, int width, int height, long modifiedAt, String kind, String videoMime,
                     long videoSize, float ratio, int videoDuration, float imageRatio) {
        themeId = id;
        fallbackName = name;
        this.width = width;
        this.height = height;
        timestamp = modifiedAt;
        type = kind;
        extra = videoMime;
        length = videoSize;
        scale = ratio;
        count = videoDuration;
        this.ratio = imageRatio;
    }

    public final boolean isUserTheme() {
        // Only ids beginning with "user-" count as user themes.
        return themeId.startsWith("user-");
    }

    public final String getDisplayName(boolean chinese) {
        // Three built-in ids get fixed Chinese or English names; any other id returns fallbackName
        // unchanged.
        if ("default".equals(themeId)) return chinese ? "默认颜色主题" : "Default color theme";
        if ("yosemite-valley".equals(themeId)) return chinese ? "优胜美地山谷" : "Yosemite Valley";
        if ("daily".equals(themeId)) return chinese ? "每日壁纸" : "Daily wallpaper";
        return fallbackName;
    }

    public final boolean isVideo() {
        return "video".equals(type);
    }
}
