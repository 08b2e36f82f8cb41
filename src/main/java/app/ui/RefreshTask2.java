/*
 * Runnable that refreshes a HomePreview in one of three ways chosen by kind: 0 runs updateViews, 1
 * redraws the clock's button views and the dock with its children, and any other value loads the
 * daily-art movie into the home view.
 */
package app.ui;

import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Iterator;

public final class RefreshTask2 implements Runnable {
  public final HomePreview owner;

  public final int kind;

  public RefreshTask2(HomePreview owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void run() {
    HomePreview preview;
    switch (kind) {
      case 0:
        owner.updateViews();
        break;
      case 1:
        // Both views are null-checked, so this case skips whichever view is absent.
        preview = owner;
        FrameLayout frameLayout = preview.dockLayout;
        HomeClockView homeClockView = preview.homeView;
        if (homeClockView != null) {
          Iterator<TextView> iterator = homeClockView.buttonViews.iterator();
          while (iterator.hasNext())
            ((TextView)iterator.next()).invalidate();
        }
        if (frameLayout != null) {
          frameLayout.invalidate();
          for (int i = 0; i < frameLayout.getChildCount(); i++)
            frameLayout.getChildAt(i).invalidate();
        }
        break;
      // This case requires homeView to be set.
      default:
        preview = owner;
        preview.homeView.setMovie(preview.previewController.findMovieDailyArt());
        break;
    }
  }
}
