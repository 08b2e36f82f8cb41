package app.dialog;

import app.ui.ChoiceTracker;
import app.ui.VideoSession;

import android.content.Context;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;

/**
 * Fields are untyped, and the two constructors fill them with different kinds of values.
 */
public final class PlayerState {
  public final Object mOptions;
  public final Object mSpareEncoder;
  public final Object mKeyboard;
  public final Object mMenu;
  public Object mCountDownLatch;
  public boolean mDeleteSurface;
  public Object mCustomDecoder;
  /** Sink-builder slots that RendererFactory fills: built flag, processor chain, buffer sizes. */
  public boolean ready;
  public Object latch;
  public Object label;

  /**
   * mSpareEncoder receives videoEncoder, mKeyboard the muxer, mMenu the surface, and
   * mCustomDecoder the mime string.
   */
  public PlayerState(Object options, ChoiceTracker videoEncoder, CountDownLatch countDownLatch,
                VideoSession muxer, Surface surface,
                boolean deleteSurface,
                       String videoMime) {
    mOptions = options;
    mSpareEncoder = videoEncoder;
    mCountDownLatch = countDownLatch;
    mKeyboard = muxer;
    mMenu = surface;
    mDeleteSurface = deleteSurface;
    mCustomDecoder = videoMime;
  }

  /**
   * The other slots get shared defaults. mCountDownLatch and mCustomDecoder stay null, and
   * mDeleteSurface stays false.
   */
  public PlayerState(Context decoder) {
    mOptions = decoder;
    mSpareEncoder = FocusListener.defaultListener;
    mKeyboard = NameUpdateTask.defaultInstance;
    mMenu = Defaults.defaultHolder;
  }
}
