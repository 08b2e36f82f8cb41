/*
 * Posted with a video's reported width and height. If the report still belongs to the current
 * request, it logs the size, recomputes the surface scale from the pixel ratio and dimensions, and
 * re-lays out the wallpaper.
 */
package app.ui;

import app.action.ThemeHolder;

// 视频尺寸回调：请求仍有效且宽高为正时记录输出尺寸，并按该尺寸重算缩放后重新布局。
    public final class WallpaperSizeUpdater implements Runnable {
        public final ThemeHolder holder;
        public final WallpaperVideoSurface settings;
        /**
         * Request generation captured when this was posted; once a newer request exists,
         * isCurrentRequest rejects this callback.
         */
        public final int generation;
        public final int width;
        public final int height;
        public final String label;
        public final float pixelRatio;

        public WallpaperSizeUpdater(ThemeHolder holder, WallpaperVideoSurface settings,
                                    int generation, int width, int height,
                                    String label, float pixelRatio) {
            this.holder = holder;
            this.settings = settings;
            this.generation = generation;
            this.width = width;
            this.height = height;
            this.label = label;
            this.pixelRatio = pixelRatio;
        }

        @Override public void run() {
            // holder.value must hold a VideoWallpaper, or the cast throws.
            VideoWallpaper wallpaper = (VideoWallpaper) this.holder.value;
            // A zero or negative dimension, for example 0x1080, is dropped, so computeAspect only
            // sees positive sizes.
            if (!wallpaper.isCurrentRequest(this.settings, this.generation)
                    || this.width <= 0 || this.height <= 0) {
                return;
            }
            DiagnosticLog2.logInfo("wallpaper.video.output_size",
                    this.label + " size=" + this.width + "x" + this.height
                            + " pixelRatio=" + this.pixelRatio
                            + " evidence=video_size_callback_only");
            // The scale is written before applyLayout so that the new layout uses it.
            this.settings.scale = QuietTvUtils.computeAspect(this.pixelRatio, this.width, this.height, 0);
            wallpaper.applyLayout();
        }
    }
