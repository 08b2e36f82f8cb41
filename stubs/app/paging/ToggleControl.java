package app.paging;

/** Stand-in for media3's Loader.LoadTask, under the app's name: the load a PageLoadState is waiting on. */
public final class ToggleControl {
    public final Object loadable;
    public volatile boolean canceled;

    public ToggleControl(Object loadable) {
        this.loadable = loadable;
    }
}
