package app.ui;

import android.graphics.SurfaceTexture;

/**
 * New video frames for the wallpaper renderer. It is registered on the render handler, so it runs
 * on the render thread: the frame is marked pending for the next drawFrame, which latches it with
 * updateTexImage, and a frame is requested.
 */
public final class FrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final QuietWallpaperRenderer renderer;

    public FrameListener(QuietWallpaperRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        if (renderer.externalTexture != texture) {
            return;
        }
        renderer.texturePending = true;
        renderer.requestFrame();
    }
}
