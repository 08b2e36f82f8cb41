package app.dispatch;

/** Stand-in for one load a media source reports, under the app's name: payload is its media load data. */
public final class TrackedLoad {
    public final Object payload;

    public TrackedLoad(Object payload) {
        this.payload = payload;
    }
}
