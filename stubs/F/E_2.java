package F;

import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Random;

/**
 * Stand-in for media3's ExoPlayerImpl (minified F.E_2). It keeps the playback info (a0), the
 * playlist (p, J), the listeners (m) and the analytics collector (s) on the application looper,
 * and leaves decoding and rendering to F.L_2, which hands on to android.media.MediaPlayer. The
 * extractors, renderers and load control of the library are not rebuilt.
 */
public final class E_2 extends app.action.PlayerCore {
    public final Looper applicationLooper;
    public final app.ui.RendererFactory rendererFactory;
    public final O.s_2 j = new O.s_2();
    public final B.q_2 m;
    public final L_2 l;
    public final G.i_2 s;
    public final SourceFactory r = new SourceFactory();
    public final ArrayList<D_2> p = new ArrayList<>();
    public final boolean q = true;
    public final y.N_2 b = new y.N_2();
    public final y.M_2 o = new y.M_2();
    public final O.w_2 c = new O.w_2(new Object[0]);
    public final Object loadControl;
    public M.d0_2 J = new M.d0_2(new int[0], new Random());
    public f0_2 a0;
    public int b0 = -1;
    public long c0;
    public int D;
    public int E;
    public int P = 1;
    public y.d_2 S = y.d_2.b;
    public boolean Y;
    public float volume = 1f;
    public int surfaceWidth;
    public int surfaceHeight;

    public E_2(p_2 builder) {
        this.applicationLooper = builder.h;
        this.context = builder.a;
        this.rendererFactory = builder.b;
        this.loadControl = builder.f == null ? null : builder.f.get();
        this.m = new B.q_2(applicationLooper);
        this.s = new G.i_2(applicationLooper);
        this.a0 = f0_2.h(c);
        this.reporter = this.analytics = this.metrics = s;
        this.events = this.listeners = m;
        ((app.action.PlayerEngine) this).events = new app.core.EventQueue(applicationLooper, 0);
        this.l = new L_2(this, builder.a, applicationLooper);
    }

    /** verifyApplicationThread: logs calls made from another thread, as the library does. */
    public final void A() {
        if (Looper.myLooper() != applicationLooper) {
            Log.w("ExoPlayerImpl", "Player is accessed on the wrong thread.");
        }
    }

    /** setTrackSelectionParameters: a disabled audio track silences the platform player. */
    public final void t(O.l_2 parameters) {
        A();
        j.h(parameters);
        applyVolume();
    }

    /** setVolume */
    public final void v(float value) {
        A();
        float clamped = Math.max(0f, Math.min(1f, value));
        if (clamped == volume) return;
        volume = clamped;
        applyVolume();
        m.c(22, listener -> ((y.J_2) listener).u(clamped));
        m.b();
    }

    private void applyVolume() {
        float effective = j.g().isTrackTypeDisabled(1) ? 0f : volume;
        l.m.a.obtainMessage(102, effective).sendToTarget();
    }

    /** updateAvailableCommands: the stand-in offers every command at all times, so nothing changes. */
    public final void w() {
    }

    /** setVideoSurface */
    public final void u(Surface surface) {
        A();
        l.m.a.obtainMessage(101, surface).sendToTarget();
    }

    /** maybeNotifySurfaceSizeChanged */
    public final void q(int width, int height) {
        if (width == surfaceWidth && height == surfaceHeight) return;
        surfaceWidth = width;
        surfaceHeight = height;
        m.c(24, listener -> ((y.J_2) listener).B(width, height));
        m.b();
    }

    /** sendRendererMessage: video scaling mode (2, 4) and audio attributes (1, 3) reach the platform player. */
    public final void s(int trackType, int messageType, Object payload) {
        if (trackType == 2 && messageType == 4) {
            l.m.a.obtainMessage(103, (Integer) payload, 0).sendToTarget();
        } else if (trackType == 1 && messageType == 3) {
            l.m.a.obtainMessage(31, payload).sendToTarget();
        }
    }

    /** getCurrentWindowIndexInternal */
    public final int l(f0_2 info) {
        return info.a.p() ? b0 : info.a.g(info.b.a, o).c;
    }

    /** getCurrentPosition in ms */
    public final long i() {
        A();
        long position = l.positionMs();
        return position >= 0 ? position : B.J_2.P(j(a0));
    }

    /** getContentPositionInternal in ms */
    public final long e(f0_2 info) {
        return info.a.p() ? c0 : B.J_2.P(info.s);
    }

    /** getCurrentPositionUsInternal */
    public final long j(f0_2 info) {
        return info.a.p() ? B.J_2.H(c0) : info.s;
    }

    /** maskPlaybackState */
    public static f0_2 p(f0_2 info, int state) {
        f0_2 masked = info.g(state);
        return state == 1 || state == 4 ? masked.b(false) : masked;
    }

    /** getPlayWhenReady */
    public final boolean m() {
        return a0.l;
    }

    /** updatePlayWhenReady */
    public final void x(int reason, boolean playWhenReady) {
        A();
        if (a0.l == playWhenReady) return;
        E++;
        l.m.a.obtainMessage(1, playWhenReady ? 1 : 0, 0).sendToTarget();
        y(a0.e(playWhenReady, reason, 0), 0, false, 5, -9223372036854775807L);
    }

    /**
     * updatePlaybackInfo: stores the new info and tells the listeners what changed (error,
     * play-when-ready, state, playing).
     */
    public final void y(f0_2 info, int timelineChangeReason, boolean mediaItemTransitioned,
            int discontinuityReason, long discontinuityWindowStartPositionUs) {
        f0_2 old = a0;
        a0 = info;
        if (info.f != null && info.f != old.f) {
            y.G_2 error = info.f;
            m.c(10, listener -> ((y.J_2) listener).F(error));
            m.c(10, listener -> ((y.J_2) listener).a(error));
        }
        if (old.l != info.l) {
            m.c(5, listener -> ((y.J_2) listener).r(info.m, info.l));
        }
        if (old.e != info.e) {
            m.c(4, listener -> ((y.J_2) listener).w(info.e));
        }
        boolean wasPlaying = old.e == 3 && old.l && old.n == 0;
        boolean playing = info.e == 3 && info.l && info.n == 0;
        if (wasPlaying != playing) {
            m.c(7, listener -> ((y.J_2) listener).E(playing));
        }
        m.b();
    }

    /** Called on the application looper when the playback thread reaches a state. */
    final void onInternalState(int state) {
        if (Y || a0.e == state) return;
        E = Math.max(0, E - 1);
        y(a0.g(state), 0, false, 5, -9223372036854775807L);
    }

    /** Called on the application looper when the playback thread failed. */
    final void onInternalError(y.G_2 error) {
        if (Y) return;
        y(p(a0.f(error), 1), 0, false, 5, -9223372036854775807L);
    }

    /** The video input format is reported to the analytics listeners as event 1009. */
    final void onVideoInputFormat(app.media.MediaFormat2 format) {
        if (Y) return;
        s.report(s.currentSnapshot(), 1009, (app.core.ListenerEvent) listener -> {
            if (listener instanceof app.dispatch.SessionListener) ((app.dispatch.SessionListener) listener).onState(format);
        });
    }

    final void onRenderedFirstFrame() {
        if (Y) return;
        m.c(26, listener -> ((y.J_2) listener).n());
        m.b();
    }

    final void onVideoSizeChanged(int width, int height) {
        if (Y) return;
        y.Z_2 size = new y.Z_2(width, height, 1f);
        m.c(25, listener -> ((y.J_2) listener).b(size));
        m.b();
    }

    /**
     * release: waits up to 500 ms for the playback thread. A timeout is reported to the listeners
     * as an error (code 1003) before they are dropped, as in the library.
     */
    public final void r() {
        A();
        if (Y) return;
        boolean done = l.release(500);
        if (!done) {
            y.G_2 error = new m_2(2, new M_2(1), 1003, null);
            for (Object listener : m.listeners) ((y.J_2) listener).a(error);
        }
        m.listeners.clear();
        Y = true;
        a0 = p(a0, 1);
    }

    /** Stand-in for media3's DefaultMediaSourceFactory: one source per media item. */
    public static final class SourceFactory {
        public final M.a_2 d(y.y_2 mediaItem) {
            return new M.a_2(mediaItem);
        }
    }
}
