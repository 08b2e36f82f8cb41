package app.paging;

/**
 * Stand-in for media3's NetworkTypeObserver.Listener, under the app's name: estimator is the
 * bandwidth meter that follows network type changes (TaskRunner kind 0 updates it).
 */
public class BitrateListener {
    public final BitrateEstimator estimator;

    public BitrateListener(BitrateEstimator estimator) {
        this.estimator = estimator;
    }

    public void onNetworkTypeChanged(int networkType) {
    }
}
