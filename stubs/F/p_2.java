package F;

import android.content.Context;
import android.os.Looper;

/**
 * Stand-in for media3's ExoPlayer.Builder (minified F.p_2): f supplies the load control, h is the
 * application looper, s is set once the player is built.
 */
public final class p_2 {
    public final Context a;
    public final app.ui.RendererFactory b;
    public n f;
    public Looper h;
    public boolean s;

    public p_2(Context context, app.ui.RendererFactory renderersFactory) {
        this.a = context;
        this.b = renderersFactory;
        Looper current = Looper.myLooper();
        this.h = current != null ? current : Looper.getMainLooper();
    }
}
