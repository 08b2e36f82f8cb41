/*
 * Pre-draw listener whose kind selects one of three targets. Kind 0 keeps a HomePreview's overlay
 * visible until the wallpaper, blur and cover layers match the current selection, then hides it,
 * unregisters itself and runs any pending callback once. Kind 1 waits until a built, unreleased
 * QuickPanelView is visible and its background is in fallback or has glass off, then unregisters,
 * animates it upward and notifies its host. The default kind marks a focused, clean
 * BlurredBackgroundDrawable dirty and refreshes it. Every branch returns true, so no frame is
 * cancelled.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final int kind;
    public final Object target;

    public PreDrawListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onPreDraw() {
        switch (this.kind) {
        case 0: {
            HomePreview homePreview = (HomePreview) this.target;
            View overlay = homePreview.overlay;

            // Only a shown preview that is still waiting for its wallpaper is checked. Otherwise
            // the overlay is hidden, including when the preview isn't shown.
            if (!homePreview.wallpaperReady && homePreview.isShown()) {
                homePreview.refreshPreview();
                DiagnosticSnapshot pushed = homePreview.currentModel;
                // Leaving this block keeps the overlay visible until the wallpaper is ready.
                stale: {
                    // Continues when the pushed model's source matches the current spec or an
                    // earlier spec exists. Otherwise it falls through to showing the overlay.
                    if (pushed != null && pushed.source.equals(homePreview.currentSpec()) || homePreview.lastSpec != null) {
                        WallpaperScreen screen = homePreview.previewController;
                        WallpaperStore store = screen.settings;
                        // When a key is pending, every readiness check is skipped and the overlay
                        // is dismissed at once.
                        if (screen.pendingKey.isEmpty()) {
                            if (screen.active) {
                                if (screen.effectActive && !screen.weatherPreviewing) {
                                    break stale;
                                }
                                ThemeInfo current = store.getWallpaper(screen.currentWallpaperKey());
                                if (current != null && current.isVideo() && !screen.isWeatherActive()
                                        && (!screen.blurLayer.rendered || screen.coverView.getAlpha() > 0.0F)) {
                                    break stale;
                                }
                                BlurController blur = screen.blurRenderer;
                                if (blur.isBitmapBackend() && (blur.firstBlur != 0 && blur.blurView.getDrawable() == null
                                        || blur.secondBlur != 0 && blur.secondBlurView.getDrawable() == null)) {
                                    break stale;
                                }
                            }
                            if ((!screen.isWeatherActive() || screen.backdropView.getVisibility() != 0)
                                    && (!screen.weatherPreviewing || !screen.isWeatherActive())) {
                                WallpaperCatalog catalog = store.copyCatalog();
                                String key = screen.currentWallpaperKey();
                                // If the daily wallpaper's image isn't cached, the key falls back
                                // to getDailyLocalOrDefault before the comparison.
                                if ("daily".equals(key)
                                        && !store.isDailyCached((WallpaperEntry) catalog.dailyImages.get(catalog.dailySource))) {
                                    key = catalog.getDailyLocalOrDefault();
                                }

                                ThemeInfo entry = catalog.findEntry(key);
                                // Still stale if the entry differs from what the screen shows by
                                // key or revision, or if a non-default still image has glass
                                // enabled but no cover source yet.
                                if (entry != null && (!key.equals(screen.currentKey)
                                        || !store.getCacheKey(key).equals(screen.currentRevision)
                                        || !"default".equals(key) && !entry.isVideo() && screen.appState.isGlassEnabled()
                                                && screen.coverSource == null)) {
                                    break stale;
                                }
                            }
                        }

                        overlay.setVisibility(8);
                        // The listener is unregistered and the callback field cleared before the
                        // callback runs, so this ready path fires at most once per registration.
                        homePreview.getViewTreeObserver().removeOnPreDrawListener(homePreview.preDrawListener);
                        homePreview.wallpaperReady = true;
                        HomeTask callback = homePreview.pendingCallback;
                        homePreview.pendingCallback = null;
                        if (callback != null) {
                            callback.run();
                        }
                        return true;
                    }
                }
                // The values 0 and 8 are View.VISIBLE and View.GONE.
                overlay.setVisibility(0);
            } else {
                overlay.setVisibility(8);
            }
            return true;
        }
        case 1: {
            QuickPanelView quickPanelView = (QuickPanelView) this.target;
            QuickPanelView qp = quickPanelView;

            if (!qp.released && qp.built) {
                BlurredBackgroundDrawable drawable = qp.backgroundDrawable;
                if (!drawable.fallback && drawable.settings.isGlassEnabled()
                        || qp.getVisibility() != 0) {
                    return true;
                }

                qp.getViewTreeObserver().removeOnPreDrawListener(qp.preDrawListener);
                ViewAnimations.animateTranslationY(qp, -qp.scaled(6.0F));
                qp.host.quickContentReady(qp);
                return true;
            }

            return true;
        }
        default: {
            BlurredBackgroundDrawable drawable = (BlurredBackgroundDrawable) this.target;
            View anchor = drawable.anchorView;
            boolean focused = anchor.hasWindowFocus();

            // Losing focus clears dirty and, when no blurred image exists, invalidates the root
            // view. A focused drawable that is already dirty is left alone.
            if (!focused || drawable.dirty) {
                if (!focused) {
                    drawable.dirty = false;
                    if (drawable.blurred == null) {
                        anchor.getRootView().postInvalidate();
                    }
                }
            } else {
                drawable.dirty = true;
                drawable.refresh(new DeferredAction2(15, drawable), true);
            }
            return true;
        }
        }
    }
}
