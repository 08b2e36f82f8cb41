package R;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for media3's MediaCodecVideoRenderer.Builder (minified R.h_2): the codec factory,
 * decoder fallback, the event handler and listener, and the joining time in ms.
 */
public class h_2 {
    public final Context context;
    public app.codec.CodecProvider codecProvider;
    public boolean enabled;
    public Handler handler;
    public app.action.Looper2 listener;
    public long timeoutMs;

    public h_2(Context context) {
        this.context = context;
    }
}
