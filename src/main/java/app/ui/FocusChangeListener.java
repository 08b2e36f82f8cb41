/*
 * Routes a view's focus change to an owner object chosen by kind, casting target to the type that
 * kind expects. Kinds 0, 1, 2 and 5 act only when focus is gained, and kind 4 on gain records a
 * focus key. Kind 3 acts only when focus is lost. Any other kind hides the page's scroll tracker
 * on both gain and loss.
 */
package app.ui;

import android.view.View;

public final class FocusChangeListener
    implements View.OnFocusChangeListener {

    /**
     * Must be of the type that kind casts it to; otherwise onFocusChange throws
     * ClassCastException.
     */
    public final Object target;
    public final int kind;
    public FocusChangeListener(int kind, Object target) {
        this.kind = kind; this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        switch (kind) {
            case 0: {
                FlagRunnable current =
                    (FlagRunnable) target;
                if (focused) {
                    current.run();
                }
                break;
            }
            case 1: {
                ThreadTask current =
                    (ThreadTask) target;
                if (focused) {
                    current.run();
                }
                break;
            }
            case 2: {
                DispatchTask current =
                    (DispatchTask) target;
                if (focused) {
                    current.run();
                }
                break;
            }
            case 3: {
                WallpaperSettings current =
                    (WallpaperSettings) target;
                // Leaving the field saves only when the interval was edited, setup has finished,
                // no save is running and rotation mode is selected. Focus loss during setup or an
                // ongoing save therefore does not call apply().
                if (!focused
                    && current.intervalEdited
                    && current.initialized
                    && !current.saving
                    && current.selectedMode.equals("rotation")) {
                    current.apply();
                }
                break;
            }
            case 4: {
                FileToolsController current =
                    (FileToolsController) target;
                if (focused) {
                    current.focusKey = "sheet-close";
                }
                break;
            }
            case 5: {
                QuickControlsPresenter current =
                    (QuickControlsPresenter) target;
                if (focused) {
                    current.updateFocusStates();
                }
                break;
            }
            default: {
                // Runs on both focus gain and focus loss, and only when a scroll tracker exists.
                QuickControlsPage activity =
                    (QuickControlsPage) target;
                if (activity.scrollTracker != null) {
                    activity.scrollTracker.hide();
                }
            }
        }
    }
}
