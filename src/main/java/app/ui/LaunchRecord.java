/*
 * Holds a profile, its availability config and a component name, plus a mutable resolved flag that
 * starts false.
 */
package app.ui;

import android.content.ComponentName;

public final class LaunchRecord {
	public LaunchRecord(
		TvInputProfile session, Availability config, ComponentName component) {
		this.session = session;
		this.config = config;
		this.component = component;
	}

	public boolean resolved;
	public final TvInputProfile session;
	public final Availability config;
	public final ComponentName component;
}
