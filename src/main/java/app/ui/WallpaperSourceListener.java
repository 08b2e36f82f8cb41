/*
 * Adapts WallpaperSettings to a TextChannel. Mode 0 reads and writes the wallpaper mode, and any
 * other mode reads and writes the wallpaper source. A mode write cancels any in-flight source
 * save, blocks "weather" until that component is ready, resets the editing state, picks a
 * wallpaper id that fits the new mode and then applies. A source write refuses while a fetch is
 * pending and starts an asynchronous load tagged with a fresh save token.
 */
package app.ui;

import app.action.CallbackAdapter;
import app.components.ComponentManager;
import home.quiet.tv.AppManagementActivity;

import java.io.IOException;
import java.util.List;

public final class WallpaperSourceListener implements TextChannel {
	public final WallpaperSettings owner;
	public final int mode;

	public WallpaperSourceListener(WallpaperSettings owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final String read() {
		switch (mode) {
			case 0:
				return owner.selectedMode;
			default:
				return DesktopBackupManager.wallpaperSource(owner.store.copyCatalog());
		}
	}

	@Override
	public final void write(String value) throws IOException {
		switch (mode) {
			case 0: {
		final AppManagementActivity activity = owner.activity;
		if (owner.saving) {
			// Incrementing saveCounter means the cancelled load's token no longer equals the
			// current counter.
			owner.saveCounter++;
			owner.saving = false;
			owner.loader.cancel();
		}
		if (value.equals("weather") && !ComponentManager.getInstance(activity).isReady("weather")) {
			QuietTvUtils.showComponentDialog(activity, "weather");
			return;
		}
		if (!owner.saving) {
			final WallpaperCatalog catalog = owner.store.copyCatalog();
			owner.selectedMode = value;
			owner.previewMode = "";
			owner.customIntervalText = "";
			owner.intervalEdited = false;
			owner.initialized = true;
			owner.errorMessage = "";
			if (value.equals("daily")) {
				owner.selectedId = "daily";
				owner.mediaApplied = false;
			} else if (value.equals("weather")) {
				owner.selectedId = WallpaperSettings.resolveWallpaperId(catalog, owner.selectedId);
				owner.mediaApplied = false;
			} else if (value.equals("fixed")) {
				// A "daily" id becomes the local daily or default id, and "default" then becomes
				// "yosemite-valley", so fixed mode always names a concrete wallpaper.
				String fixed = owner.selectedId;
				if ("daily".equals(fixed)) {
					fixed = catalog.getDailyLocalOrDefault();
				}
				if ("default".equals(fixed)) {
					fixed = "yosemite-valley";
				}
				owner.selectedId = fixed;
			} else if ("daily".equals(owner.selectedId)) {
				owner.selectedId = WallpaperSettings.resolveWallpaperId(catalog, owner.selectedId);
			}
			if (value.equals("rotation")) {
				ThemeInfo selected = catalog.findEntry(owner.selectedId);
				// Rotation keeps to the same media type as the current entry, and a leftover
				// "default" or "daily" id is replaced by the first option of that type.
				List<ThemeInfo> options = selected != null && selected.isVideo() ? catalog.videoEntries() : catalog.staticEntries();
				if (("default".equals(owner.selectedId) || "daily".equals(owner.selectedId)) && !options.isEmpty()) {
					owner.selectedId = options.get(0).themeId;
				}
			}
			owner.refreshView();
			owner.updatePreview();
		}
		owner.apply();
				return;
			}
			default: {
				// A source change is refused while another source fetch is still pending.
				if (!owner.store.getPendingSource().isEmpty()) {
					throw new IOException(owner.qt("正在获取壁纸，请稍候", "Getting wallpaper. Please wait"));
				}
				// Writing the current source again does nothing, and a change marks saving and
				// issues the next token for the load callback.
				if (!value.equals(read())) {
					owner.saving = true;
					final int token = ++owner.saveCounter;
					owner.errorMessage = "";
					owner.updatePreview();
					owner.loader.requestLoad(value, true, false, new CallbackAdapter(token, 3, owner));
				}
				return;
			}
		}
	}
}
