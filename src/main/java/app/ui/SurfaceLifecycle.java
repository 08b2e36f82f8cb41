/*
 * Sets a fixed surface lifecycle mode on a SurfaceView.
 */
package app.ui;

import android.view.SurfaceView;

public abstract class SurfaceLifecycle {

    public static void applyLifecycle(SurfaceView view) {
        view.setSurfaceLifecycle(2);
    }
}
