/*
 * A ListView without click sounds that reports navigation and selection to KeyTracker.
 */
package app.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

public final class SilentListView extends ListView {
    public SilentListView(Context context) {
        super(context);
        setSoundEffectsEnabled(false);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        int selectedPosition = getSelectedItemPosition();
        final boolean handled = super.onKeyDown(keyCode, event);
        // Only a key that moved the selection is reported; a press at the end of the list that
        // changes nothing is not.
        if (selectedPosition != getSelectedItemPosition()) {
            getContext();
            KeyTracker.reportDirectionDown();
        }
        return handled;
    }

    @Override
    public final boolean performItemClick(View view, int position, long id) {
        final boolean handled = super.performItemClick(view, position, id);
        // Reported only when the superclass reports the click as handled.
        if (handled) {
            getContext();
            KeyTracker.reportSelectKey();
        }
        return handled;
    }
}
