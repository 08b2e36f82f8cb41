/*
 * Hands off or releases a SurfaceTexture for QuietWallpaperRenderer. Kind 0 passes the texture to
 * the video surface host, marking textureDetached, but only if the renderer is not released and
 * the texture is still the current externalTexture. Otherwise it posts DeferredAction2 22, and
 * releases the texture itself only when that post fails. Other kinds tear down EGL if this is the
 * current input texture, then release it.
 */
package app.ui;

import android.graphics.SurfaceTexture;

public final class SurfaceTextureTask implements Runnable {
    public final int kind;
    public final QuietWallpaperRenderer owner;
    public final SurfaceTexture texture;

    public SurfaceTextureTask(QuietWallpaperRenderer owner, SurfaceTexture texture, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.texture = texture;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
        if (!owner.owner.released && owner.externalTexture == texture) {
            owner.textureDetached = true;
            ((WallpaperVideoSurface) owner.owner.delegate.host).onSurfaceTextureAvailable(texture,
                owner.width, owner.surfaceHeight);
        } else if (!owner.handler.post(new DeferredAction2(22, texture))) {
            texture.release();
        }
            break;
        default:
        QuietWallpaperRenderer current = owner;
        if (current.inputTexture == texture) {
            current.releaseEgl();
            current.inputTexture = null;
        }
        // The texture is released whether or not it was the current input, so this task always
        // frees the texture it was given.
        texture.release();
            break;
        }
    }
}
