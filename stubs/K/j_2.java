package K;

import java.util.List;

/** Stand-in for media3's MediaCodecSelector (minified K.j_2): decoders for a mime type. */
public interface j_2 {
    List<p_2> a(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws v_2;
}
