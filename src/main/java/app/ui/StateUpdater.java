/*
 * Listens for component changes; kind chooses the reaction and the type that target must have.
 * Kind 0 refreshes a WallpaperSettings weather row, kind 1 refreshes a ToolsPage row, and any
 * other kind updates a WallpaperScreen renderer. Each branch re-reads the current state from
 * ComponentManager.describeComponent. A state of removing or remove_failed counts as the weather
 * component going away. A target that does not match its kind fails the cast with
 * ClassCastException.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import app.components.ComponentListener;
import app.components.ComponentManager;

import org.json.JSONObject;

public final class StateUpdater implements ComponentListener {
  public final int kind;
  public final Object target;

  public StateUpdater(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onChanged() {
    switch (kind) {
      case 0:
        WallpaperSettings owner = (WallpaperSettings) target;
        // Skipped while settings are locked or before the weather row exists.
        if (owner.locked || owner.weatherRow == null) {
          return;
        }
        JSONObject state =
            ComponentManager.getInstance(owner.activity).describeComponent("weather");
        owner.weatherRow.setValueText(QuietTvUtils.describeWeatherState(state));
        // If weather is being removed while it is the selected mode, settings are reloaded. If the
        // mode is still weather after that, it falls back to fixed before the view and preview are
        // redrawn.
        if ((state.optString("state").equals("removing")
                || state.optString("state").equals("remove_failed"))
            && owner.selectedMode.equals("weather")) {
          owner.loadSettings();
          if (owner.selectedMode.equals("weather")) {
            owner.selectedMode = "fixed";
          }
          owner.refreshView();
          owner.updatePreview();
        }
        return;
      case 1:
        ToolsPage tools = (ToolsPage) target;
        tools.tailscaleRow.setValueText(
            QuietTvUtils.describeWeatherState(
                ComponentManager.getInstance(tools.activity).describeComponent("tailscale")));
        return;
      default:
        WallpaperScreen renderer = (WallpaperScreen) target;
        ImageView backdrop = renderer.backdropView;
        // A released renderer ignores further changes.
        if (renderer.released) {
          return;
        }
        JSONObject weather =
            ComponentManager.getInstance(renderer.activity).describeComponent("weather");
        boolean removing =
            weather.optString("state").equals("removing")
                || weather.optString("state").equals("remove_failed");
        // removeActive makes this edge-triggered: the teardown runs once when removal starts, and
        // playback restarts once more when removal ends.
        if (removing && !renderer.removeActive) {
          renderer.removeActive = true;
          renderer.effectActive = false;
          renderer.progressiveOverride = null;
          renderer.weatherPreviewing = false;
          // Clears the effect and backdrop state and hides the backdrop view, so nothing
          // weather-derived stays on screen.
          renderer.backdropCached = false;
          renderer.activeEffect = "";
          renderer.effectSignature = "";
          renderer.failedEffect = "";
          renderer.weatherKey = "";
          backdrop.setImageDrawable(null);
          backdrop.setVisibility(View.GONE);
          renderer.backdrop = null;
          renderer.backdropWallpaper = "";
          if (renderer.cachedPoster != null) {
            // The cached poster bitmap is recycled before its reference is dropped, which frees
            // its pixels right away.
            renderer.cachedPoster.recycle();
            renderer.cachedPoster = null;
          }
          renderer.cachedPosterKey = "";
          WallpaperTextureView fallbackPreview = renderer.preview;
          // An existing preview is detached (through its container when it has one), released, and
          // replaced by a fresh one from addPreview.
          if (fallbackPreview != null) {
            renderer.preview = null;
            View view = fallbackPreview.container;
            renderer.videoLayer.removeView(view == null ? fallbackPreview : view);
            fallbackPreview.release();
            renderer.addPreview();
          }
          renderer.restartPlayback();
        } else if (!removing && renderer.removeActive) {
          renderer.removeActive = false;
          renderer.restartPlayback();
        }
    }
  }
}
