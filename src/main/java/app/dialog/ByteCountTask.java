/*
 * Runnable that reports a byte count for a labelled transfer to the engine's MetricsReporter,
 * tagged with the reporter's current snapshot. run casts the owner to TaskHost and reaches the
 * reporter through its looper and engine. Kind 0 sends code 1008 with a ReportTask, and any other
 * kind sends code 1016 with a TokenCallback.
 */
package app.dialog;

import app.dispatch.Snapshot;
import app.dispatch.MetricsReporter;
import app.action.Looper2;
import app.core.TimeScaler;
import app.dispatch.TokenCallback;
import app.misc.ReportTask;

public final class ByteCountTask implements Runnable {
	public final int kind;
	public final Object owner;
	public final String label;
	public final long received;
	public final long total;

	public ByteCountTask(Object owner, String label, long received, long total, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.label = label;
		this.received = received;
		this.total = total;
	}

	@Override
	public final void run() {
		int kind = this.kind;
		// The owner is stored as Object, so anything that is not a TaskHost fails here with a
		// ClassCastException.
		TaskHost owner = (TaskHost) this.owner;
		switch (kind) {
		case 0: {
			Looper2 looper = owner.looper;
			String value = TimeScaler.value;
			MetricsReporter reporter = looper.engine.reporter;
			Snapshot snapshot = reporter.currentSnapshot();
			// Both payload types take total before received, which is the reverse of this
			// constructor's order.
			reporter.report(snapshot, 1008, new ReportTask(snapshot, label, total, received));
			break;
		}
		default: {
			Looper2 looper = owner.looper;
			String value = TimeScaler.value;
			MetricsReporter reporter = looper.engine.reporter;
			Snapshot snapshot = reporter.currentSnapshot();
			reporter.report(snapshot, 1016, new TokenCallback(snapshot, label, total, received));
			break;
		}
		}
	}
}
