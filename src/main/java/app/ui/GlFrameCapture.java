/*
 * Copies the default framebuffer into a bitmap, possibly scaled, in two steps with a current GL
 * context. captureFrame blits into an offscreen framebuffer it owns and starts a read: on Android
 * N and later into a pixel pack buffer guarded by a fence, and on older versions synchronously
 * into a direct byte buffer. readCapturedBitmap is called afterwards. It returns null until the
 * fence signals, then turns the RGBA pixels into an ARGB bitmap and releases the capture state.
 * The framebuffer and pack buffer are kept across captures; the fence and byte buffer last for one
 * capture.
 */
package app.ui;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;

import java.util.Objects;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class GlFrameCapture {
    public final WeatherGpuResources renderer;
    public Framebuffer framebuffer;
    /**
     * Pack buffer name, 0 until first created on Android N and later.
     */
    public int pixelBuffer;
    public ByteBuffer pixels;
    /**
     * Sync object for the pending pack read, 0 when no read is pending.
     */
    public long fence;

    public GlFrameCapture(WeatherGpuResources renderer) {
        this.renderer = renderer;
    }

    public final void releaseCapture() {
        if (fence != 0) {
            GLES30.glDeleteSync(fence);
            fence = 0;
        }
        pixels = null;
    }

    public final void captureFrame(int sourceWidth, int sourceHeight, int width, int height) {
        // The framebuffer is rebuilt only when the target size changes, so repeated captures at
        // one size reuse it.
        if (framebuffer == null || framebuffer.width != width || framebuffer.height != height) {
            if (framebuffer != null) {
                framebuffer.release();
            }
            framebuffer = new Framebuffer(Objects.requireNonNull(renderer), width, height, 1, false, false);
        }
        try {
            // The read source is the default framebuffer 0; the blit scales sourceWidth by
            // sourceHeight into width by height with linear filtering.
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, 0);
            GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, framebuffer.framebuffer);
            GLES30.glBlitFramebuffer(0, 0, sourceWidth, sourceHeight, 0, 0, width, height, GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_LINEAR);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer.framebuffer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (pixelBuffer == 0) {
                    int[] values = new int[1];
                    GLES20.glGenBuffers(1, values, 0);
                    pixelBuffer = values[0];
                }
                GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pixelBuffer);
                // Storage is reallocated for every capture at 4 bytes per pixel; 320x180 gives
                // 230400 bytes.
                GLES20.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, width * height * 4, null, GLES30.GL_STREAM_READ);
                // This runs while the pack buffer is bound; the fence placed after it lets
                // readCapturedBitmap poll for completion.
                DeviceUtils.readScreenPixels(width, height);
                // An unread fence from an earlier capture is deleted before a new one replaces it.
                if (fence != 0) {
                    GLES30.glDeleteSync(fence);
                }
                fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                if (fence == 0) {
                    throw new IllegalStateException("Capture fence unavailable");
                }
            } else {
                // A non-null pixels field later tells readCapturedBitmap that this synchronous
                // path was used.
                pixels = ByteBuffer.allocateDirect(width * height * 4);
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            }
            WeatherGpuResources.checkGlError();
        } finally {
            // Unbinding in finally leaves the pack buffer and framebuffer at 0 even when a GL
            // error is thrown.
            GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    public final Bitmap readCapturedBitmap() {
        // Both fields are cleared by releaseCapture, so a capture that was already read also
        // returns null here.
        if (pixels == null && fence == 0) {
            return null;
        }
        if (pixels == null) {
            // A zero timeout makes this a poll: while the GPU is still working it returns null and
            // keeps the fence for a later call.
            int result = GLES30.glClientWaitSync(fence, 0, 0);
            if (result == GLES30.GL_TIMEOUT_EXPIRED) {
                return null;
            } else if (result == GLES30.GL_WAIT_FAILED) {
                throw new IllegalStateException("Capture fence failed");
            }
        }
        boolean mapped = false;
        boolean ok = true;
        Bitmap out = null;
        try {
            ByteBuffer source = pixels;
            if (source == null) {
                GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pixelBuffer);
                // Maps the whole pack buffer read-only; its size comes from the framebuffer that
                // was captured.
                source = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, framebuffer.width * framebuffer.height * 4, GLES30.GL_MAP_READ_BIT);
                if (source == null) {
                    throw new IllegalStateException("Capture buffer unavailable");
                }
                mapped = true;
            }
            int[] pixels = new int[framebuffer.width * framebuffer.height];
            ((Buffer) source).position(0);
            // Rows are read bottom-up, so flip vertically while converting RGBA to ARGB
            for (int y = 0; y < framebuffer.height; y++) {
                for (int x = 0; x < framebuffer.width; x++) {
                    int r = source.get() & 0xFF;
                    int g = source.get() & 0xFF;
                    int b = source.get() & 0xFF;
                    source.get();
                    // Source row y goes to row height-1-y; with height 180, y=0 lands in row 179.
                    // Alpha is forced to 0xFF and the fourth byte is skipped.
                    pixels[(framebuffer.height - 1 - y) * framebuffer.width + x] = (r << 16) | 0xFF000000 | (g << 8) | b;
                }
            }
            out = Bitmap.createBitmap(pixels, framebuffer.width, framebuffer.height, Bitmap.Config.ARGB_8888);
        } finally {
            // Unmapping returns false when the buffer contents were lost while mapped; the bitmap
            // is then recycled below.
            if (mapped) {
                ok = GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
            }
            GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
            // Releasing here means a capture that reaches the conversion is read at most once.
            releaseCapture();
        }
        if (!ok) {
            if (out != null) {
                out.recycle();
            }
            throw new IllegalStateException("Capture buffer invalidated");
        }
        return out;
    }
}
