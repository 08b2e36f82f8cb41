package app.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The home screen's root view. It holds the wallpaper and home content and, on top of them, the
 * layers added later (the screensaver clock, quick controls); children paint outside their bounds
 * so that focused tiles can grow over their neighbours.
 */
public final class HomeRootLayout extends FrameLayout {
    public HomeRootLayout(Context context) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
    }
}
