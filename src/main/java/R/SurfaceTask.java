/*
 * Runnable that installs or clears a player's DecoderCounters and reports the change to metrics.
 * Kind 0 stores the counters on the player, then reports event 1015 against the current snapshot.
 * Any other kind waits on the counters' lock and reports event 1020 against the tracker's current
 * Timebase. It then sets the player's counters to null.
 */
package R;

import app.action.DecoderCounters;
import app.action.PlayerCallback;
import app.action.PlayerCore;
import app.core.BuildInfo;
import app.dialog.EventDispatcher;
import app.dispatch.MetricsReporter;
import app.dispatch.NoOpCallback;
import app.dispatch.Snapshot;
import app.io.CancelCheck;
import app.media.Timebase;

public final class SurfaceTask implements Runnable {
	public final int kind;
	public final EventDispatcher owner;
	/**
	 * Passed to the reporter by both kinds; only kind 0 installs it on the player.
	 */
	public final DecoderCounters surfaceHolder;

	public SurfaceTask(EventDispatcher owner, DecoderCounters surfaceHolder, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.surfaceHolder = surfaceHolder;
	}

	@Override
	public void run() {
		switch (this.kind) {
			case 0: {
				PlayerCallback callback = this.owner.callback;
				// Read kept for its class-initialization side effect.
				String buildSummary = BuildInfo.summary;
				PlayerCore player = callback.player;
				player.decoderCounters = this.surfaceHolder;
				MetricsReporter reporter = player.analytics;
				Snapshot snapshot = reporter.currentSnapshot();
				reporter.report(snapshot, 1015, new NoOpCallback(snapshot, this.surfaceHolder, 15));
				break;
			}
			default: {
				DecoderCounters counters = this.surfaceHolder;
				// Waits until no other thread holds the counters' lock.
				synchronized (counters) {}
				PlayerCallback callback = this.owner.callback;
				// Read kept for its class-initialization side effect.
				String buildSummary = BuildInfo.summary;
				PlayerCore player = callback.player;
				MetricsReporter reporter = player.analytics;
				// tracker.current must be a Timebase or the cast throws.
				Snapshot snapshot = reporter.snapshotFor((Timebase) reporter.tracker.current);
				reporter.report(snapshot, 1020, new CancelCheck(snapshot, counters, 10));
				// Cleared only after reporting. The CancelCheck keeps its own reference to the
				// counters.
				player.decoderCounters = null;
			}
		}

	}
}
