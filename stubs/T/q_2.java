package T;

/** Stand-in for media3's ExtractorOutput (minified T.q_2): w opens a track, f ends tracks, n gives the seek map. */
public interface q_2 {
    H_2 w(int id, int type);

    void f();

    void n(B_2 seekMap);
}
