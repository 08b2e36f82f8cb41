package app.codec;

/** Stand-in for media3's MediaCodecUtil.ScoreProvider, under the app's name: scores one decoder (0 = unusable). */
public interface StatusUpdate {
    int matches(Object decoder);
}
