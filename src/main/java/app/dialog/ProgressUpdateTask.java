/*
 * Runnable that delivers one received/total progress update to the owner chosen by kind. Kinds 0
 * and 1 forward the numbers to a MetricsReporter. The other kinds write them straight into UI
 * state. Those kinds first check that the target is still live and on the same session, so late
 * updates from an old transfer are dropped.
 */
package app.dialog;

import app.action.Looper2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import app.core.TimeScaler;
import app.dispatch.AnswerTask;
import app.dispatch.ItemTracker;
import app.dispatch.MetricsReporter;
import app.dispatch.NoOpCallback;
import app.dispatch.Snapshot;
import app.model.Item;
import app.paging.PagingHost;
import app.ui.DesktopBackupSheet;
import app.ui.FileToolsController;
import app.ui.FileTransferPage;
import app.ui.StorageFiles;
import app.core.WallpaperState;

/**
 * The kind picks the owner type: 0 TaskHost, 1 PagingHost, 2 WallpaperState holding a
 * DesktopBackupSheet, 3 FileToolsController, and any other kind FileTransferPage. index ties the
 * update to one transfer session.
 */
public final class ProgressUpdateTask implements Runnable {
	public final int kind;
	public final Object owner;
	public final int index;
	public final long received;
	public final long total;

	public ProgressUpdateTask(Object owner, int index, long received, long total, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.index = index;
		this.received = received;
		this.total = total;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			TaskHost owner = (TaskHost) this.owner;
			int index = this.index;
			long received = this.received;
			long total = this.total;
			Looper2 looper = owner.looper;
			String value = TimeScaler.value;
			MetricsReporter reporter = looper.engine.reporter;
			Snapshot snapshot = reporter.currentSnapshot();
			// The argument order is index, received, total, and the update is reported as code
			// 1011.
			reporter.report(snapshot, 1011, new NoOpCallback(snapshot, index, received, total));
			break;
		}
		case 1: {
			PagingHost host = (PagingHost) owner;
			int index = this.index;
			long received = this.received;
			long total = this.total;
			MetricsReporter reporter = host.reporter;
			ItemTracker tracker = reporter.tracker;
			// Snapshots against the last tracked item, or against null when the tracker's list is
			// empty.
			Snapshot snapshot = reporter.snapshotFor(((ImmutableList) tracker.items).isEmpty()
					? null
					: (Item) Iterables.getLast((ImmutableList) tracker.items));
			reporter.report(snapshot, 1006, new AnswerTask(snapshot, index, received, total));
			break;
		}
		case 2: {
			WallpaperState state = (WallpaperState) owner;
			int index = this.index;
			long received = this.received;
			long total = this.total;
			DesktopBackupSheet backup = (DesktopBackupSheet) state.data;
			// The update applies only while the sheet can be shown, the token matches this session
			// and the screen is "receiving". Otherwise it is dropped silently.
			if (backup.canShowSheet() && index == backup.sessionToken
					&& backup.screenName.equals("receiving")) {
				backup.bytesDone = received;
				backup.totalBytes = total;
				if (backup.progressView != null) {
					backup.progressView.setText(
							StorageFiles.formatSize(received) + " / " + StorageFiles.formatSize(total));
				}
			}
			break;
		}
		case 3: {
			FileToolsController controller = (FileToolsController) owner;
			int index = this.index;
			long received = this.received;
			long total = this.total;
			// The stored values are left unchanged when the controller is gone, in another phase
			// or tracking another source.
			if (!controller.isAlive() || !controller.phase.equals("receiving") || index != controller.sourceIndex) {
				return;
			}
			controller.progressBytes = received;
			controller.totalBytes = total;
			if (controller.progressView != null) {
				// The bar runs from 0 to 1000. For example, 250 of 1000 bytes gives 250. The min
				// keeps it at 1000 if received passes total, and an unknown or zero total gives 0.
				int value = total > 0L ? (int) Math.min(1000L, received * 1000L / total) : 0;
				controller.progressView.setProgress(value);
			}
			if (controller.progressLabel != null) {
				// With a known total, 250 of 1000 bytes shows "25%", capped at 100. Without one,
				// the label shows the formatted received size.
				controller.progressLabel.setText(total > 0L
						? Math.min(100L, received * 100L / total) + "%"
						: StorageFiles.formatSize(received));
			}
			break;
		}
		default: {
			FileTransferPage page = (FileTransferPage) owner;
			int index = this.index;
			long received = this.received;
			long total = this.total;
			// A negative index addresses the page by session id, otherwise by generation.
			if (page.closed || (index < 0 ? -index != page.sessionId : index != page.generation)) {
				return;
			}
			// The total size is appended only when it is positive.
			page.statusView.setText("\u6b63\u5728\u63a5\u6536  " + StorageFiles.formatSize(received)
					+ (total > 0L ? " / " + StorageFiles.formatSize(total) : ""));
		}
		}
	}
}
