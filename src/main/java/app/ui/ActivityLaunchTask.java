/*
 * Wraps one activity launch as a Runnable so it can run later. Mode 0 makes a plain start, and
 * every other mode value starts the intent for a result.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLaunchTask implements Runnable {
	public final int mode;
	public final Activity activity;
	public final Intent intent;

	public ActivityLaunchTask(Activity activity, Intent intent, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0:
				activity.startActivity(intent);
				return;
			default:
				// Any other mode expects a result under request code 7412.
				activity.startActivityForResult(intent, 7412);
				return;
		}
	}
}
