/*
 * Exposes screensaver panel settings as a text channel. Mode 0 covers positions (time if primary,
 * else weather), and other modes cover clock options (analog style if primary, else digital
 * layout). write sends a RemoteCommand of type 0 or 1, carrying the primary flag, through
 * applyEdit.
 */
package app.ui;

import java.io.IOException;

public final class SettingAccessor implements TextChannel {
	public final int mode;
	public final ScreensaverPanel owner;
	public final boolean primary;

	public SettingAccessor(ScreensaverPanel owner, boolean primary, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.primary = primary;
	}

	@Override
	public void write(String text) throws IOException {
		switch (mode) {
			case 0: owner.applyEdit(new RemoteCommand(0, text, primary)); return;
			default: owner.applyEdit(new RemoteCommand(1, text, primary)); return;
		}
	}

	@Override
	public String read() {
		switch (mode) {
			case 0: return primary ? owner.config.timePosition : owner.config.weatherPosition;
			default: return primary ? owner.config.clockOptions.analogStyle : owner.config.clockOptions.digitalLayout;
		}
	}
}
