package y;

import java.util.List;

/**
 * Stand-in for media3's Player.Listener (minified y.J_2): player events, each a no-op by default.
 * a = player error, b = video size, c = playback suppression, e = media item transition,
 * h = timeline, i = repeat mode, j = position discontinuity, l = loading, n = first frame
 * rendered, r = play-when-ready, w = playback state, F = player error changed.
 */
public interface J_2 {
    default void a(G_2 error) {}
    default void b(Z_2 size) {}
    default void A() {}
    default void c(int reason) {}
    default void e(y_2 mediaItem, int reason) {}
    default void f() {}
    default void h(V_2 tracks) {}
    default void l(boolean loading) {}
    default void i(int repeatMode) {}
    default void o(boolean shuffleModeEnabled) {}
    default void x(D_2 parameters) {}
    default void m(I_2 commands) {}
    default void y(A.d_2 cues) {}
    default void q(List cues) {}
    default void C(T_2 deviceInfo) {}
    default void D(B_2 metadata) {}
    default void E(boolean isPlaying) {}
    default void v(int reason) {}
    default void u(float volume) {}
    default void p(H_2 metadata) {}
    default void t(int volume, boolean muted) {}
    default void F(G_2 error) {}
    default void n() {}
    default void r(int reason, boolean playWhenReady) {}
    default void w(int state) {}
    default void B(int width, int height) {}
    default void j(int reason, K_2 oldPosition, K_2 newPosition) {}
}
