/*
 * Creates an offscreen framebuffer with one or more same-sized color textures attached in order,
 * and registers it with a WeatherGpuResources tracker. The constructor leaves the new framebuffer
 * bound. bind() re-binds it and sets a full-size viewport before drawing. release() deletes the GL
 * objects and removes them from the tracker's sets.
 */
package app.ui;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.util.Set;

public final class Framebuffer {

    public final WeatherGpuResources context;
    public final int width;
    public final int height;
    public final int framebuffer;
    public final int[] textures;

    public Framebuffer(WeatherGpuResources resources, int width, int height, boolean floatingPoint) {
        this(resources, width, height, 1, floatingPoint, false);
    }

    public Framebuffer(WeatherGpuResources resources, int width, int height, int count, boolean floatingPoint, boolean twoChannelExtras) {
        context = resources;
        this.width = width;
        this.height = height;
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        int id = ids[0];
        framebuffer = id;
        // Binding first is required, because the texture attachments and draw buffers set below
        // apply to whichever framebuffer is currently bound.
        GLES20.glBindFramebuffer(36160, id);
        textures = new int[count];
        ((Set<Framebuffer>) resources.catalog).add(this);
        int[] attachments = new int[count];
        for (int index = 0; index < count; ++index) {
            textures[index] = resources.createTexture(3553);
            int internalFormat = 32856;
            if (floatingPoint) {
                // Float targets switch both the internal format and the pixel type. With
                // twoChannelExtras, attachments after the first use their own internal and pixel
                // format, while index 0 keeps the default pair.
                internalFormat = twoChannelExtras && index > 0 ? 33327 : 34842;
            }
            int type = floatingPoint ? 5131 : 5121;
            int format = twoChannelExtras && index > 0 ? 33319 : 6408;
            GLES20.glTexImage2D(3553, 0, internalFormat, this.width, this.height, 0, format, type, null);
            // Attachment points are consecutive from one base, so index 2 uses base + 2, and
            // glDrawBuffers then routes fragment outputs to every one of them.
            int attachment = 36064 + index;
            GLES20.glFramebufferTexture2D(36160, attachment, 3553, this.textures[index], 0);
            attachments[index] = attachment;
        }
        GLES30.glDrawBuffers(count, attachments, 0);
        if (GLES20.glCheckFramebufferStatus(36160) != 36053) {
            throw new IllegalStateException("Framebuffer unsupported");
        }
    }

    public final void bind() {
        GLES20.glBindFramebuffer(36160, this.framebuffer);
        GLES20.glViewport(0, 0, this.width, this.height);
    }

    public final void release() {
        int[] ids = new int[1];
        ids[0] = this.framebuffer;
        GLES20.glDeleteFramebuffers(1, ids, 0);
        int[] textureIds = this.textures;
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
        int count = textureIds.length;
        WeatherGpuResources gpuResourceTracker = this.context;
        Set<Integer> trackedTextures = (Set<Integer>) gpuResourceTracker.textureIds;
        for (int index = 0; index < count; index++) {
            trackedTextures.remove(textureIds[index]);
        }
        ((Set<Framebuffer>) gpuResourceTracker.catalog).remove(this);
    }
}
