/*
 * Exposes one of two desktop preferences as a text channel, chosen by kind. Kind 0 reads and
 * writes the home blur mode. Any other kind handles the key sound theme and plays a sound after
 * each write.
 */
package app.ui;

import app.core.StatusCodes;

import java.io.IOException;

public final class SoundThemeSetting implements TextChannel {
	public final int kind;
	public final DesktopSettings owner;
	public SoundThemeSetting(DesktopSettings owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}
	@Override
	public final void write(String value) throws IOException {
		switch (kind) {
		case 0:	owner.prefs.setHomeBlurMode(value); return;
		default: owner.prefs.setSetting(value, "key-sound-theme"); SoundEffects.playSound(1); return;
		}
	}
	@Override
	public final String read() {
		switch (kind) {
		case 0:	{
			DesktopSettings settings = this.owner;
			// Without OpenGL ES 3 support, the blur mode reads as "uniform" whatever value is
			// stored.
			return QuietTvUtils.supportsOpenGlEs3(settings.activity) ? settings.prefs.getHomeBlurMode() : "uniform";
		}
		default: return StatusCodes.getMaterialKey(this.owner.prefs.getKeySoundTheme());
		}
	}
}
