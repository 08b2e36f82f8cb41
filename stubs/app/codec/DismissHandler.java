package app.codec;

import android.media.MediaCodecInfo;

import app.media.MediaFormat2;

/**
 * Stand-in for media3's MediaCodecInfo, under the app's name: one platform decoder (name, mime
 * type and capabilities) and whether it can take a format.
 */
public final class DismissHandler {
    public final String name;
    public final String mimeType;
    public final MediaCodecInfo.CodecCapabilities capabilities;

    public DismissHandler(String name, String mimeType, MediaCodecInfo.CodecCapabilities capabilities) {
        this.name = name;
        this.mimeType = mimeType;
        this.capabilities = capabilities;
    }

    /** Whether the decoder handles the format's mime type (and size, when checkSize is set). */
    public boolean matches(MediaFormat2 format, boolean checkSize) {
        if (format.mimeType != null && !format.mimeType.equalsIgnoreCase(mimeType)) return false;
        return !checkSize || isValid(format);
    }

    /** Whether the format's size fits the decoder's video range; unknown sizes pass. */
    public boolean isValid(MediaFormat2 format) {
        if (capabilities == null || capabilities.getVideoCapabilities() == null || format.width <= 0 || format.height <= 0) return true;
        return capabilities.getVideoCapabilities().isSizeSupported(format.width, format.height);
    }
}
