package app.codec;

import app.media.MediaFormat2;

/**
 * Stand-in for media3's MediaCodecUtil.getAlternativeCodecMimeType, under the app's name: the
 * other mime type a decoder may list a format under (Dolby Vision as HEVC or AVC), or null.
 */
public final class TargetKeys {
    private TargetKeys() {}

    public static String getKey(MediaFormat2 format) {
        if (!"video/dolby-vision".equals(format.mimeType) || format.codecs == null) return null;
        String codecs = format.codecs;
        if (codecs.startsWith("dvhe") || codecs.startsWith("dvh1")) return "video/hevc";
        if (codecs.startsWith("dvav") || codecs.startsWith("dva1")) return "video/avc";
        return null;
    }
}
