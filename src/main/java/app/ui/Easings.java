/*
 * Holds one shared path interpolator that eases motion to a gentle stop.
 */
package app.ui;

import android.view.animation.PathInterpolator;

public abstract class Easings {

    // Decelerating cubic-bezier easing curve
    public final static PathInterpolator STANDARD_EASING = new PathInterpolator(0.2f, 0.8f, 0.2f, 1f);
}
