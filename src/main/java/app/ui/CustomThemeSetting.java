/*
 * Connects a WallpaperSettings object to two callback interfaces. Event callbacks set its preview
 * mode and refresh the preview. The text channel reads and writes the change interval: a preset
 * value is applied at once, and the value "custom" switches to custom entry instead.
 */
package app.ui;

import java.io.IOException;

public final class CustomThemeSetting implements EventSink, TextChannel {
	public final WallpaperSettings owner;
	public CustomThemeSetting(WallpaperSettings owner) {
		this.owner = owner;
	}
	@Override public void logEvent(Object eventType, String eventData) {
		String event = String.valueOf(eventType);
		WallpaperSettings settings = this.owner;
		settings.previewMode = event;
		settings.updatePreview();
	}
	@Override public void logError(String errorData) {
		WallpaperSettings settings = this.owner;
		settings.previewMode = "";
		settings.updatePreview();
	}
	@Override public void write(String value) throws IOException {
		WallpaperSettings settings = this.owner;
		// Writes are refused while an apply is in progress; the IOException message is localized
		// through qt.
		if (settings.saving)
			throw new IOException(settings.qt("正在应用，请稍候", "Applying. Please wait."));
		// Choosing custom fills the edit text with the current interval and applies nothing until
		// the user edits it. Any other value is applied right after the view and preview refresh.
		settings.intervalEdited = value.equals("custom");
		if (settings.intervalEdited)
			settings.customIntervalText = String.valueOf(settings.intervalMinutes());
		else
			settings.customIntervalText = value;
		settings.initialized = true;
		settings.errorMessage = "";
		settings.refreshView();
		settings.updatePreview();
		if (!settings.intervalEdited)
			settings.apply();
	}
	@Override public String read() {
		WallpaperSettings settings = this.owner;
		// Reports "custom" while the user is editing, or when the stored interval is not a preset,
		// so a non-preset interval shows as custom in the selector.
		return settings.intervalEdited || !WallpaperSettings.isPresetInterval(settings.intervalMinutes()) ? "custom" : String.valueOf(settings.intervalMinutes());
	}
}
