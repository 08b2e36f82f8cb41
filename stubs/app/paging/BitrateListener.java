package app.paging;

/** Stand-in for media3's NetworkTypeObserver.Listener, under the app's name. */
public interface BitrateListener {
    default void onNetworkTypeChanged(int networkType) {}
}
