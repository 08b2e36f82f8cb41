/*
 * Callbacks for pause, resume, release and stop, plus a shared default ConfigHolder.
 */
package R;

import app.config.ConfigHolder;

public interface PlaybackListener {

	ConfigHolder DEFAULT_HANDLER = new ConfigHolder(16);

	void onPause();

	void onResume();

	void onRelease();

	void onStop();
}
