/*
 * Runnable that reports a StatusInfo to the engine's MetricsReporter under the current snapshot,
 * reached through the TaskHost's looper. Kind 0 sends code 1032 with a ReportTask built with 26.
 * Any other kind sends code 1031 with a NoOpCallback built with 12.
 */
package app.dialog;

import app.action.Looper2;
import app.core.TimeScaler;
import app.dispatch.MetricsReporter;
import app.dispatch.NoOpCallback;
import app.dispatch.Snapshot;
import app.misc.ReportTask;

public final class StatusTask implements Runnable {
	public final int kind;
	public final TaskHost owner;
	public final StatusInfo status;

	public StatusTask(TaskHost owner, StatusInfo status, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.status = status;
	}

	@Override
	public final void run() {
		int kind = this.kind;
		StatusInfo status = this.status;
		TaskHost owner = this.owner;
		switch (kind) {
		case 0: {
			Looper2 looper = owner.looper;
			String value = TimeScaler.value;
			MetricsReporter reporter = looper.engine.reporter;
			Snapshot snapshot = reporter.currentSnapshot();
			// The status object is handed over as is, so later changes to it may be seen by
			// whoever reads the report.
			reporter.report(snapshot, 1032, new ReportTask(snapshot, status, 26));
			break;
		}
		default: {
			Looper2 looper = owner.looper;
			String value = TimeScaler.value;
			MetricsReporter reporter = looper.engine.reporter;
			Snapshot snapshot = reporter.currentSnapshot();
			reporter.report(snapshot, 1031, new NoOpCallback(snapshot, status, 12));
			break;
		}
		}
	}
}
