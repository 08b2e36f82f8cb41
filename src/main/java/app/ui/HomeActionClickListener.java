/*
 * Click listener for the desktop settings panel that performs one of four actions chosen by a
 * fixed code. The actions are: open the add-to-dock screen, toggle key sounds, open the app
 * picker, or show the greeting editor. It holds only the DesktopSettings host and reaches the
 * activity, preferences and sub-editors through it.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import home.quiet.tv.HomeAppActionsActivity;

public final class HomeActionClickListener implements View.OnClickListener {
    public final int action;
    public final DesktopSettings host;

    public HomeActionClickListener(DesktopSettings host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Starts HomeAppActionsActivity with both add and dock set, so it opens straight
                // into adding an app to the dock.
                Context context = host.activity;
                context.startActivity(
                        new Intent(context, HomeAppActionsActivity.class)
                                .putExtra("add", true)
                                .putExtra("dock", true)
                );
                break;
            case 1:
                DesktopSettings panel = host;
                // Stores the inverted key-sound setting, then refreshValues redraws the panel so
                // the row shows the new value.
                panel.prefs.setKeySounds(!panel.prefs.isKeySounds());
                panel.refreshValues();
                break;
            case 2:
                DesktopSettings directory = host;
                directory.appPicker.open(null);
                break;
            default:
                DesktopSettings greeting = host;
                greeting.greetingEditor.show();
                break;
        }
    }
}
