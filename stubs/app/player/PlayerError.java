package app.player;

/** Stand-in for a media3 analytics value under the app's name PlayerError: an error code and its cause. */
public class PlayerError {
    public final int code;
    public final Throwable cause;

    public PlayerError(int code, Throwable cause) {
        this.code = code;
        this.cause = cause;
    }
}
