/*
 * Traces one network fetch attempt. The constructor stamps a short random attempt id and a start
 * time and logs a begin line. Callers update stage, httpStatus, receivedBytes and redirects on the
 * public fields as the fetch proceeds. logResult then writes a result line with the outcome, those
 * fields and the elapsed time.
 */
package app.ui;

import java.util.UUID;

public final class NetworkRequestTrace {
    public final String attemptId;

    public final String kind;

    public final String requestUrl;

    public long receivedBytes;

    public int redirects;

    public final long startNanos;

    public final String source;

    public String stage;

    public int httpStatus;

    public boolean verifiedBody;

    public NetworkRequestTrace(String requestUrl, String kind, String source) {
        // The first 12 characters of a random UUID string: 8 hex digits, a hyphen and 3 more.
        this.attemptId = UUID.randomUUID().toString().substring(0, 12);
        this.startNanos = System.nanoTime();
        this.stage = "connect";
        // MIN_VALUE means no status was received, and logResult prints unknown for it.
        this.httpStatus = Integer.MIN_VALUE;
        this.requestUrl = requestUrl;
        this.kind = kind;
        this.source = source;
        DiagnosticLog2.logInfo("network.source.begin", describeRequest());
    }

    public final String describeRequest() {
        return "request=" + this.requestUrl + " attempt=" + this.attemptId + " kind="
                + this.kind + " source=" + this.source;
    }

    public final void logResult(String outcome, Exception error) {
        // Once an outcome starting with verified is logged, verifiedBody stays true for later
        // results.
        if (outcome.startsWith("verified")) {
            this.verifiedBody = true;
        }
        // Elapsed nanoseconds become whole milliseconds, clamped at zero.
        long duration = Math.max(0L,
                (System.nanoTime() - this.startNanos) / 1000000L);
        DiagnosticLog2.logInfo("network.source.result", describeRequest() + " outcome="
                + outcome + " stage=" + this.stage + " verifiedBody=" + this.verifiedBody
                + " http=" + (this.httpStatus == Integer.MIN_VALUE ? "unknown" : this.httpStatus)
                + " receivedBytes=" + this.receivedBytes + " redirects=" + this.redirects
                + " durationMs=" + duration + " errorType="
                + (error == null ? "none" : error.getClass().getSimpleName())
                + (error == null ? "" : " " + ComponentChecker.describeError(error)));
    }
}
