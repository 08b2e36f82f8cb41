/*
 * Operations for a video output stage. It is configured with a MediaFormat2 and stream list, given
 * a Surface and a DialogState2 frame listener, and asked to render at a position. Calls for flush,
 * reset, release, end of stream, speed and scaling complete it.
 */
package R;

import android.view.Surface;

import app.core.CoverCache;
import app.input.KeyListener;

import java.util.List;

import app.media.MediaFormat2;

public interface VideoSink {
  void configure(MediaFormat2 mediaFormat, long offset, int mode, List list);

  boolean isReady();

  void onStarted();

  void onStopped();

  void release();

  void setStreamList(List list);

  /**
   * Any DialogState2 fits, including NoOpFrameListener.
   */
  void setListener(DialogState2 listener);

  void setMediaClockEnabled(boolean enabled);

  void setCryptoInfo(KeyListener keyListener);

  boolean hasPendingFrames();

  void signalEndOfStream();

  Surface getSurface();

  boolean shouldDropFrame(long timeUs, FrameContainer frameContainer);

  void setLayoutChanged(boolean changed);

  void flush();

  void setSurface(Surface surface, CoverCache coverCache);

  void clear();

  void setStartPosition(long startPosition);

  void reset();

  /**
   * Failures surface as FormatException, which carries the related MediaFormat2.
   */
  void renderOutput(long positionUs, long drawTimeUs) throws FormatException;

  boolean supportsFormat(MediaFormat2 mediaFormat2);

  boolean setEnabled(boolean enable);

  void setScalingMode(int scalingMode);

  void setPlaybackSpeed(float playbackSpeed);
}
