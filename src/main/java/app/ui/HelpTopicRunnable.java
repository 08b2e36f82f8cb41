/*
 * Performs one of two help sheet actions, chosen by kind. Kind 0 selects the topic at index, sets
 * the return section and re-renders. Any other kind reads the catalog memory on the calling
 * thread, then posts a TaskRunnable carrying it to the UI thread.
 */
package app.ui;

import android.app.Activity;

import app.core.TaskRunnable;
import app.dispatch.StatusReporter;

public final class HelpTopicRunnable implements Runnable {
	public final int kind; public final HelpSheet owner; public final int index;
	public HelpTopicRunnable(HelpSheet owner, int index, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.index = index;
	}
	@Override
	public final void run() {
		switch (kind) {
		case 0:	{ int x = this.index; HelpSheet owner = this.owner; owner.topicIndex = x; owner.returnSection = "help-topic-action"; owner.render(); return; }
		default:	{
			HelpSheet owner = this.owner;
			Activity activity = owner.activity;
			CatalogStore memory = StatusReporter.readMemory(activity);
			activity.runOnUiThread(new TaskRunnable(owner, this.index, memory, 23));
		}
		}
	}
}
