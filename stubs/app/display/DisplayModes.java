package app.display;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;

import app.io.DisplayInfo;

/** Stand-in for media3's display helpers (API 23+), under the app's name: every mode a display reports. */
public final class DisplayModes {
    private DisplayModes() {}

    public static DisplayInfo[] listModes(Context context, Display display) {
        Display.Mode[] modes = display.getSupportedModes();
        DisplayInfo[] out = new DisplayInfo[modes.length];
        for (int i = 0; i < modes.length; i++) {
            out[i] = DisplayInfo.ofMode(new Point(modes[i].getPhysicalWidth(), modes[i].getPhysicalHeight()), modes[i]);
        }
        return out;
    }
}
