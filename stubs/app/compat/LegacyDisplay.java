package app.compat;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;

import app.io.DisplayInfo;

/** Stand-in for media3's display helper before API 23, under the app's name: the current size only. */
public final class LegacyDisplay {
    private LegacyDisplay() {}

    public static DisplayInfo currentMode(Context context, Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return DisplayInfo.ofMode(size, null);
    }
}
