/*
 * Runnable that reports a CounterState to the engine's MetricsReporter through the TaskHost's
 * looper. Kind 0 first waits for the counter's monitor, then reports code 1013 with 9 against a
 * snapshot of the tracker's active item. Any other kind reports code 1007 with 3 against the
 * current snapshot, without waiting.
 */
package app.dialog;

import app.action.CounterState;
import app.action.Looper2;
import app.core.TimeScaler;
import app.dispatch.MetricsReporter;
import app.dispatch.NoOpCallback;
import app.dispatch.Snapshot;
import app.model.Item;

public final class SyncTask implements Runnable {
	public final int kind;
	public final TaskHost owner;
	public final CounterState listener;

	public SyncTask(TaskHost owner, CounterState listener, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			TaskHost owner = this.owner;
			CounterState task = listener;
			// Empty block: waits until no other thread holds the lock on the counters.
			synchronized (task) {
			}

			Looper2 looper = owner.looper;
			String value = TimeScaler.value;
			MetricsReporter reporter = looper.engine.reporter;
			// Unlike the default kind, this snapshot comes from the tracker's active item and not
			// from currentSnapshot.
			Snapshot snapshot = reporter.snapshotFor((Item) reporter.tracker.activeItem);
			reporter.report(snapshot, 1013, new NoOpCallback(snapshot, task, 9));
			break;
		}
		default: {
			TaskHost owner = this.owner;
			CounterState task = listener;
			Looper2 looper = owner.looper;
			String value = TimeScaler.value;
			MetricsReporter reporter = looper.engine.reporter;
			Snapshot snapshot = reporter.currentSnapshot();
			// This path skips the lock wait, so a writer may still be holding the counters when
			// they are reported.
			reporter.report(snapshot, 1007, new NoOpCallback(snapshot, task, 3));
			break;
		}
		}
	}
}
