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
  public final Object context;
  public final Object state;
  public final Object output;
  public final Object surface;
  /**
   * Sink-builder slots that RendererFactory fills: built flag, processor chain, buffer sizes. A
   * wallpaper session keeps here whether it owns the surface, its release latch and its label.
   */
  public boolean ready;
  public Object latch;
  public Object label;

  /**
   * A video wallpaper session: state receives videoEncoder, output the muxer, surface the surface,
   * ready whether the surface is to be deleted with the session, and label the mime string.
   */
  public PlayerState(Object options, ChoiceTracker videoEncoder, CountDownLatch countDownLatch,
                VideoSession muxer, Surface surface,
                boolean deleteSurface,
                       String videoMime) {
    context = options;
    state = videoEncoder;
    latch = countDownLatch;
    output = muxer;
    this.surface = surface;
    ready = deleteSurface;
    label = videoMime;
  }

  /**
   * The other slots get shared defaults. latch and label stay null, and ready stays false.
   */
  public PlayerState(Context decoder) {
    context = decoder;
    state = FocusListener.defaultListener;
    output = NameUpdateTask.defaultInstance;
    surface = Defaults.defaultHolder;
  }
}
