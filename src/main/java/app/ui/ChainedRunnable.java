/*
 * Runs a DispatchTask and then one follow-up step on the FileToolsController, chosen by kind: kind
 * 0 opens the selection, kind 1 loads a preview, and any other value starts a download.
 */
package app.ui;

import app.action.DispatchTask;


public final class ChainedRunnable implements Runnable {
	public final int kind;
	public final FileToolsController owner;
	public final DispatchTask task;

	public ChainedRunnable(FileToolsController owner, DispatchTask task, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.task = task;
	}
	@Override
	public final void run() {
		switch (kind) {
		case 0: this.task.run(); this.owner.openSelected(); return;
		case 1: this.task.run(); this.owner.loadPreview(); return;
		default: this.task.run(); this.owner.startDownload();
		}
	}
}
