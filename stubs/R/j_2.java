package R;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;

import java.util.ArrayList;

/**
 * Stand-in for media3's MediaCodecVideoRenderer (minified R.j_2), track type 2. N lists the
 * platform decoders for a format, C0 builds the MediaFormat a codec is configured with, P the
 * whole configuration. The stand-in player itself plays through the platform MediaPlayer.
 */
public class j_2 implements app.action.PlaybackRenderer {
    public final h_2 config;

    public j_2(h_2 config) {
        this.config = config;
    }

    @Override public int getTrackType() {
        return 2;
    }

    /** getMediaFormat */
    public MediaFormat C0(y.o_2 format, String codecMimeType, C.j_2 codecMaxValues,
            float codecOperatingRate, boolean deviceNeedsNoPostProcessWorkaround, int tunnelingAudioSessionId) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, codecMimeType);
        if (format.u > 0) mediaFormat.setInteger(MediaFormat.KEY_WIDTH, format.u);
        if (format.v > 0) mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, format.v);
        if (codecMaxValues != null) {
            mediaFormat.setInteger("max-width", codecMaxValues.a);
            mediaFormat.setInteger("max-height", codecMaxValues.b);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, codecMaxValues.c);
        }
        if (codecOperatingRate > 0) mediaFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, codecOperatingRate);
        if (tunnelingAudioSessionId != 0) {
            mediaFormat.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback, true);
            mediaFormat.setInteger(MediaFormat.KEY_AUDIO_SESSION_ID, tunnelingAudioSessionId);
        }
        return mediaFormat;
    }

    /** getDecoderInfos: the platform decoders for the format's mime type, hardware ones first. */
    public ArrayList<K.p_2> N(K.j_2 mediaCodecSelector, y.o_2 format, boolean requiresSecureDecoder) throws K.v_2 {
        ArrayList<K.p_2> hardware = new ArrayList<>();
        ArrayList<K.p_2> software = new ArrayList<>();
        if (format.n == null) return hardware;
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(format.n)) continue;
                    boolean softwareOnly = android.os.Build.VERSION.SDK_INT >= 29 && info.isSoftwareOnly();
                    K.p_2 decoder = new K.p_2(info.getName(), format.n, info.getCapabilitiesForType(type), softwareOnly);
                    (softwareOnly ? software : hardware).add(decoder);
                }
            }
        } catch (RuntimeException e) {
            throw new K.v_2(e);
        }
        hardware.addAll(software);
        return hardware;
    }

    /** getMediaCodecConfiguration */
    public G.h_2 P(K.p_2 codecInfo, y.o_2 format, MediaCrypto crypto, float codecOperatingRate) {
        C.j_2 maxValues = new C.j_2(Math.max(format.u, 0), Math.max(format.v, 0),
                Math.max(format.u, 0) * Math.max(format.v, 0) * 3 / 2);
        MediaFormat mediaFormat = C0(format, codecInfo.b, maxValues, codecOperatingRate, false, 0);
        return new G.h_2(codecInfo, mediaFormat, format, null, crypto);
    }
}
