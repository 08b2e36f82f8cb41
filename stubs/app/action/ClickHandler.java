package app.action;

/**
 * Stand-in for the analytics collector's period-queue side, under the app's name ClickHandler:
 * metrics is the collector whose StatusReporter tracks the queue.
 */
public class ClickHandler {
    public final app.dispatch.MetricsReporter metrics;

    public ClickHandler(app.dispatch.MetricsReporter metrics) {
        this.metrics = metrics;
    }
}
