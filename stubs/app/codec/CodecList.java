package app.codec;

import android.media.MediaCodecInfo;

/** Stand-in for media3's MediaCodecUtil.MediaCodecListCompat, under the app's name. */
public interface CodecList {
    int getCodecCount();

    MediaCodecInfo getCodecInfo(int index);

    boolean isEnabled();

    boolean isSupported(String feature, String mimeType, MediaCodecInfo.CodecCapabilities capabilities);

    boolean isRequired(String feature, MediaCodecInfo.CodecCapabilities capabilities);
}
