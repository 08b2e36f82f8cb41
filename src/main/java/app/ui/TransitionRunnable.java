/*
 * Finishes a wallpaper video transition by calling onDone, with the path chosen by step. Step 1
 * posts step 3 to the renderer's handler, and step 2 posts step 4 with postOnAnimation on the
 * container. Steps 3 and 4 run onDone only while renderer.coverCallback is still that same
 * callback object, and they log which path fired it. Step 0 cancels the cover wait and runs onDone
 * only if the transition id is still current and the renderer is not released.
 */
package app.ui;

import android.view.View;

import java.lang.reflect.Field;
import compat.ViewFields;

public final class TransitionRunnable implements Runnable {
    public final Runnable onDone;
    public final int transitionId;
    public final int step;

    @Override
    public final void run() {
        int step = this.step;
        int transitionId = this.transitionId;
        Runnable onDone = this.onDone;
        WallpaperScreen renderer = this.renderer;

        switch (step) {
            case 0:
                renderer.cancelCoverWait();
                // A newer transition changes renderer.transitionId, so a runnable carrying an
                // older id does nothing.
                if (transitionId == renderer.transitionId && !renderer.released) {
                    onDone.run();
                }
                return;

            case 1:
                renderer.handler.post(new TransitionRunnable(renderer, onDone, transitionId, 3));
                return;

            case 2:
                View container = renderer.container;
                TransitionRunnable next = new TransitionRunnable(renderer, onDone, transitionId, 4);

                Field cachedField = ViewFields.cachedField;
                container.postOnAnimation(next);
                return;

            case 3:
                // This is an identity check: if the cover callback was replaced or cleared before
                // this post ran, onDone is skipped.
                if (renderer.coverCallback == onDone) {
                    DiagnosticLog2.logInfo("wallpaper.video.cover", "transition=" + transitionId + " phase=frame_submitted evidence=frame_commit_callback");
                    onDone.run();
                }
                return;

            // Any step above 3 lands here, including the 4 posted by step 2.
            default:
                if (renderer.coverCallback == onDone) {
                    DiagnosticLog2.logInfo("wallpaper.video.cover", "transition=" + transitionId + " phase=draw_callback evidence=draw_then_animation_not_presentation");
                    onDone.run();
                }

        }
    }

    /**
     * The three-argument form always builds step 0.
     */
    public TransitionRunnable(WallpaperScreen renderer, int transitionId, Runnable onDone) {
        this.step = 0;
        this.renderer = renderer;
        this.transitionId = transitionId;
        this.onDone = onDone;
    }

    public final WallpaperScreen renderer;

    public TransitionRunnable(WallpaperScreen renderer, Runnable onDone, int transitionId, int step) {
        this.step = step;
        this.renderer = renderer;
        this.onDone = onDone;
        this.transitionId = transitionId;
    }
}
