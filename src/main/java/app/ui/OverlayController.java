package app.ui;

import android.opengl.GLES20;

import app.io.ShaderProgramTask;

import java.io.IOException;

/**
 * Puts the finished wallpaper texture on the window surface: a centred crop of the texture drawn
 * over the whole output, darkened by the level the wallpaper view asks for (0 to 100 percent). It uses the shared copy shader
 * (weather-gpu/vertex.glsl and copy.glsl). {@code dirty} is raised when the picture or the output
 * size changes and cleared after the next draw.
 */
public final class OverlayController {
    public final WeatherGpuResources gl;
    public final ShaderProgramTask program;
    public boolean dirty = true;

    public OverlayController(WeatherGpuResources gl) throws IOException {
        this.gl = gl;
        this.program = new ShaderProgramTask(gl, "vertex.glsl", "copy.glsl");
    }

    /** Clears the window surface to black, so letterboxed parts stay dark. */
    public final void clear() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * crop is {x, y, width, height} in texture coordinates; level is the darkening in percent,
     * clamped to 0..100 (0 leaves the picture as it is).
     */
    public final void draw(int texture, int width, int height, float[] crop, int level) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        program.useProgram();
        WeatherGpuResources.bindTexture(0, GLES20.GL_TEXTURE_2D, texture);
        program.setUniformInt("source", 0);
        program.setUniformFloats("crop", crop[0], crop[1], crop[2], crop[3]);
        program.setUniformFloats("dim", Math.max(0, Math.min(100, level)) / 100f);
        WeatherGpuResources.drawQuad();
        dirty = false;
    }
}
