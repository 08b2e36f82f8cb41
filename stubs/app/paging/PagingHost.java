package app.paging;

/**
 * Stand-in for media3's media-source event listener side of the analytics collector, under the
 * app's name: reporter is the collector its events go to.
 */
public class PagingHost {
    public final app.dispatch.MetricsReporter reporter;

    public PagingHost(app.dispatch.MetricsReporter reporter) {
        this.reporter = reporter;
    }
}
