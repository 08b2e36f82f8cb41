package y;

import android.net.Uri;

import com.google.common.collect.ImmutableList;

import java.util.List;

/** Stand-in for media3's MediaItem.LocalConfiguration (minified y.v_2): the uri to play. */
public final class v_2 {
    public final Uri a;
    public final String b;
    public final Object c;
    public final List d;
    public final ImmutableList e;
    public final long f;

    public v_2(Uri uri, String mimeType, Object drmConfiguration, List streamKeys,
            ImmutableList subtitleConfigurations, long imageDurationMs) {
        this.a = uri;
        this.b = mimeType;
        this.c = drmConfiguration;
        this.d = streamKeys;
        this.e = subtitleConfigurations;
        this.f = imageDurationMs;
    }
}
