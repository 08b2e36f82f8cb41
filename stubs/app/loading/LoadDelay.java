package app.loading;

/**
 * Stand-in for media3's Loader.LoadErrorAction, under the app's name: type (0 retry, 1 retry and
 * reset the error count, 2 do not retry, 3 fatal) and the retry delay in ms.
 */
public final class LoadDelay {
    public final int type;
    public final long retryDelayMillis;

    public LoadDelay(int type, long retryDelayMillis) {
        this.type = type;
        this.retryDelayMillis = retryDelayMillis;
    }
}
