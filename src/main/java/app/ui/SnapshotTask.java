/*
 * Runs one of two wallpaper snapshot steps, chosen by constructor argument order. Mode 0 registers
 * a pending backdrop capture on the renderer, or rejects it immediately with a null callback. Mode
 * 1 copies the current source framebuffer into a new width×height framebuffer through a copy
 * shader, reads the pixels back and builds an ARGB Bitmap. Results always reach the callback
 * through the owner's main handler, never on the calling thread.
 */
package app.ui;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import app.io.ShaderProgramTask;

import java.util.Objects;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class SnapshotTask implements Runnable {
    public final int mode;
    public final BitmapCallback2 callback;
    public final int width;
    public final int height;
    public final QuietWallpaperRenderer owner;

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                QuietWallpaperRenderer worker = owner;
                // The request is refused when rendering is stopped, failed or inactive, when no
                // frame has been drawn yet, when there is no GL state, or when another capture is
                // already pending.
                if (worker.stopped || worker.failed || !worker.active
                        || !worker.frameDrawn || worker.gl == null || worker.backdropTarget != null) {
                    worker.owner.mainHandler.post(new NullCallbackTask(callback, 2));
                    return;
                }
                worker.backdropTarget = callback;
                worker.captureX = width;
                worker.captureY = height;
                worker.backdropPending = false;
                // The frame is requested here only when there is no weather code; otherwise the
                // capture waits for the next regular frame.
                if (worker.weatherCode.isEmpty()) worker.requestFrame();
                return;
            }
            default: {
                QuietWallpaperRenderer worker = owner;
                // Without weather, the final output is copied; with weather, the scene target is
                // copied instead.
                Framebuffer source = worker.weatherCode.isEmpty() ? worker.outputTarget : worker.sceneTarget;
                Framebuffer target = null;
                Bitmap bitmap;
                try {
                    WeatherGpuResources gl;
                    if (worker.stopped || (gl = worker.gl) == null || source == null) {
                        bitmap = null;
                    } else {
                        // The temporary target is freed in the finally block whether or not
                        // readback succeeds.
                        target = new Framebuffer(gl, width, height, 1, false, false);
                        target.bind();
                        // The copy program is created on first use and kept on the renderer for
                        // later snapshots.
                        if (worker.copyProgram == null) {
                            WeatherGpuResources context = worker.gl;
                            Objects.requireNonNull(context);
                            worker.copyProgram = new ShaderProgramTask(context, "vertex.glsl", "copy.glsl");
                        }
                        worker.copyProgram.useProgram();
                        WeatherGpuResources.bindTexture(0, GLES20.GL_TEXTURE_2D, source.textures[0]);
                        worker.copyProgram.setUniformInt("source", 0);
                        worker.copyProgram.setUniformFloats("crop", 0F, 0F, 1F, 1F);
                        WeatherGpuResources.drawQuad();
                        int pixelCount = width * height;
                        int byteCount = pixelCount * 4;
                        ByteBuffer buffer = ByteBuffer.allocateDirect(byteCount);
                        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                        // The default framebuffer is bound again once the pixels have been read,
                        // so later rendering does not go into the temporary target.
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        byte[] bytes = new byte[byteCount];
                        ((Buffer) buffer).position(0);
                        buffer.get(bytes);
                        int[] pixels = new int[pixelCount];
                        // GL rows start at the bottom, so flip vertically while converting RGBA to ARGB
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                int offset = (y * width + x) * 4;
                                // RGB bytes are packed as 0xFFRRGGBB with alpha forced opaque and
                                // the read alpha ignored; with height 2, GL row 0 becomes bitmap
                                // row 1.
                                pixels[(height - 1 - y) * width + x] = 0xFF000000
                                        | (bytes[offset] & 0xFF) << 16
                                        | (bytes[offset + 1] & 0xFF) << 8
                                        | bytes[offset + 2] & 0xFF;
                            }
                        }
                        bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    DiagnosticLog2.logFailure("wallpaper.gpu.snapshot_failed", e);
                    bitmap = null;
                } finally {
                    if (target != null) target.release();
                }
                worker.owner.mainHandler.post(new BitmapDeliveryTask(callback, bitmap, 1));
            }
        }
    }

    /**
     * Mode 0 is chosen by the (callback, width, height) argument order, and mode 1 by (width,
     * height, callback).
     */
    public SnapshotTask(QuietWallpaperRenderer renderWorker, BitmapCallback2 t, int i, int i2) {
        mode = 0;
        owner = renderWorker;
        callback = t;
        width = i;
        height = i2;
    }

    public SnapshotTask(QuietWallpaperRenderer renderWorker, int i, int i2, BitmapCallback2 t) {
        mode = 1;
        owner = renderWorker;
        width = i;
        height = i2;
        callback = t;
    }
}
