/*
 * Runnable that reports one metrics event for an EventDispatcher's player, chosen by which
 * constructor built it. Both paths snapshot the tracker's current Timebase and report a
 * NoOpCallback holding arg1 and arg2. Kind 0 reports event 1018, passing the int first. Kind 1
 * reports event 1021, passing the long first.
 */
package R;

import app.action.PlayerCallback;
import app.core.BuildInfo;
import app.dialog.EventDispatcher;
import app.dispatch.MetricsReporter;
import app.dispatch.NoOpCallback;
import app.dispatch.Snapshot;
import app.media.Timebase;

public final class FrameCallbackTask implements Runnable {
	public final int kind;
	public final EventDispatcher owner;
	public final int arg1;
	public final long arg2;

	public FrameCallbackTask(EventDispatcher owner, int arg1, long arg2) {
		this.owner = owner;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.kind = 0;
	}

	/**
	 * The long-before-int parameter order distinguishes this constructor from the one above and
	 * selects kind 1.
	 */
	public FrameCallbackTask(EventDispatcher owner, long arg2, int arg1) {
		this.owner = owner;
		this.arg2 = arg2;
		this.arg1 = arg1;
		this.kind = 1;
	}

	@Override
	public void run() {
		switch (this.kind) {
			case 0: {
				PlayerCallback callback = this.owner.callback;
				// Read kept for its class-initialization side effect.
				String buildSummary = BuildInfo.summary;
				MetricsReporter reporter = callback.player.analytics;
				// tracker.current is cast to Timebase, so any other type there throws
				// ClassCastException.
				Snapshot snapshot = reporter.snapshotFor((Timebase) reporter.tracker.current);
				reporter.report(snapshot, 1018, new NoOpCallback(snapshot, this.arg1, this.arg2));
				break;
			}
			default: {
				PlayerCallback callback = this.owner.callback;
				// Read kept for its class-initialization side effect.
				String buildSummary = BuildInfo.summary;
				MetricsReporter reporter = callback.player.analytics;
				Snapshot snapshot = reporter.snapshotFor((Timebase) reporter.tracker.current);
				reporter.report(snapshot, 1021, new NoOpCallback(snapshot, this.arg2, this.arg1));
			}
		}

	}
}
