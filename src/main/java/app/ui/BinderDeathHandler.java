/*
 * Reacts to a remote binder dying by posting a mode-2 VideoFallbackTask for the session to the
 * handler, so the fallback runs on the handler's thread.
 */
package app.ui;

import android.os.Handler;
import android.os.IBinder;

public final class BinderDeathHandler implements IBinder.DeathRecipient {
  public final VideoSession owner;
  
  public final Handler handler;
  
  public BinderDeathHandler(VideoSession owner, Handler handler) {
    this.owner = owner;
    this.handler = handler;
  }
  
  public final void binderDied() {
    VideoFallbackTask fallbackTask = new VideoFallbackTask(this.owner, 2);
    this.handler.post(fallbackTask);
  }
}
