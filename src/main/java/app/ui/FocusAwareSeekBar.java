/*
 * SeekBar that, on each window focus change, looks itself up in the host's slider bindings. If it
 * is bound, it animates the slider container's children as pressed only while the window is
 * focused and this bar holds focus, then refreshes the slider's colours.
 */
package app.ui;

import android.content.Context;
import android.widget.SeekBar;

public final class FocusAwareSeekBar
extends SeekBar {
    public final DesktopSettings host;

    public FocusAwareSeekBar(DesktopSettings host, Context ctx) {
        super(ctx);
        this.host = host;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        SliderControl slider = (SliderControl)this.host.sliderBindings.get(this);
        // A bar with no binding keeps only the default behaviour from super.
        if (slider != null) {
            boolean pressed = hasWindowFocus && this.hasFocus();
            QuietTvUtils.animatePressChildren(slider.container, pressed);
            slider.updateColors();
        }
    }
}
