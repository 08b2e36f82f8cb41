/*
 * Runnable that hands an exception to the engine's MetricsReporter under the reporter's current
 * snapshot, reached through the TaskHost's looper. Kind 0 reports code 1029 with a ReportTask
 * built with 28. Any other kind reports code 1014 with a NoOpCallback built with 16.
 */
package app.dialog;

import app.action.Looper2;
import app.core.TimeScaler;
import app.dispatch.MetricsReporter;
import app.dispatch.NoOpCallback;
import app.dispatch.Snapshot;
import app.misc.ReportTask;

public final class ErrorReportTask implements Runnable {
	public final int kind;
	public final TaskHost owner;
	public final Exception error;

	public ErrorReportTask(TaskHost owner, Exception error, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.error = error;
	}

	@Override
	public final void run() {
		int kind = this.kind;
		Exception error = this.error;
		TaskHost owner = this.owner;
		switch (kind) {
		case 0: {
			Looper2 looper = owner.looper;
			String value = TimeScaler.value;
			MetricsReporter reporter = looper.engine.reporter;
			Snapshot snapshot = reporter.currentSnapshot();
			// The error goes in unchanged, and a null error is passed through as it is.
			reporter.report(snapshot, 1029, new ReportTask(snapshot, error, 28));
			break;
		}
		default: {
			Looper2 looper = owner.looper;
			String value = TimeScaler.value;
			MetricsReporter reporter = looper.engine.reporter;
			Snapshot snapshot = reporter.currentSnapshot();
			reporter.report(snapshot, 1014, new NoOpCallback(snapshot, error, 16));
			break;
		}
		}
	}
}
