/*
 * Moves frame updates onto a handler's thread: each frame-available callback posts this object,
 * and run then latches the newest image into the texture on that thread.
 */
package app.core;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;

public final class SurfaceFrameUpdater implements SurfaceTexture.OnFrameAvailableListener, Runnable {
   public static final int[] configAttribs = new int[]{12352, 4, 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12325, 0, 12327, 12344, 12339, 4, 12344};
   public final Handler handler;
   public final int[] textureIds;
   public SurfaceTexture texture;
   public EGLSurface surface;
   public EGLContext context;
   public EGLDisplay display;

   public SurfaceFrameUpdater(Handler handler) {
      super();
      this.handler = handler;
      // One slot for a texture name.
      this.textureIds = new int[1];
   }

   @Override
   public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
      this.handler.post(this);
   }

   @Override
   public final void run() {
      // Does nothing until texture is set; a RuntimeException from updateTexImage is caught and
      // ignored, so later posts still run.
      SurfaceTexture texture = this.texture;
      if (texture != null) {
         try {
            texture.updateTexImage();
         } catch (RuntimeException e) {
            ;
         }
      }

   }
}
