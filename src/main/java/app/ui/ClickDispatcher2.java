/*
 * Routes a click to one of four edits on the shared ScreensaverPanel, picked by the action code
 * fixed at construction. Codes 0 and 1, and any other value, pass an edit object to applyEdit and
 * turn an IOException into a warning toast on the panel's activity; code 2 flips the panel's
 * changed flag and redraws without calling applyEdit.
 */
package app.ui;

import android.view.View;

import app.edit.Clock;

import java.io.IOException;

public final class ClickDispatcher2 implements View.OnClickListener {
    public final ScreensaverPanel presenter;
    public final int action;

    @Override
    public final void onClick(View view) {
        // Any action outside 0–2 takes the default branch, so action 7, for example, applies the
        // Clock edit.
        switch (this.action) {
            case 0: {
                ScreensaverPanel panel = this.presenter;

                try {
                    panel.applyEdit(new FlagToggler(0));
                } catch (IOException error) {
                    Toaster.showWarning(panel.activity, error.getMessage());
                }

                return;
            }
            case 1: {
                ScreensaverPanel panel = this.presenter;

                try {
                    panel.applyEdit(new FlagToggler(1));
                } catch (IOException error) {
                    Toaster.showWarning(panel.activity, error.getMessage());
                }

                return;
            }
            case 2: {
                ScreensaverPanel panel = this.presenter;
                // No IOException can occur here: the flag changes in memory and the three refresh
                // calls redraw from it.
                panel.changed = !panel.changed;
                panel.refreshPanel();
                panel.refreshVisibility();
                panel.updatePreview();
                return;
            }
            default: {
                ScreensaverPanel panel = this.presenter;

                try {
                    Clock clock = new Clock(29);

                    panel.applyEdit(clock);
                } catch (IOException error) {
                    Toaster.showWarning(panel.activity, error.getMessage());
                }
            }
        }
    }

    public ClickDispatcher2(ScreensaverPanel presenter, int action) {
        this.action = action;
        this.presenter = presenter;
    }
}
