/*
 * DialogState2 whose onFrameMetadata ignores every argument and returns immediately.
 */
package R;

import android.media.MediaFormat;

import app.media.MediaFormat2;

public final class NoOpFrameListener implements DialogState2 {
  @Override
  public void onFrameMetadata(long presentationTimeMs, long
      frameTimeNanos, MediaFormat2 format, MediaFormat mediaFormat) {
  }

}
