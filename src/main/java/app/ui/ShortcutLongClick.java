/*
 * Long-pressing the home shortcut at a fixed index opens that button with the flag set to true.
 * Nothing happens if the index is past the list or the entry is "settings"; the event is always
 * consumed.
 */
package app.ui;

import android.view.View;

import home.quiet.tv.HomeActivity;

public final class ShortcutLongClick implements View.OnLongClickListener {
    public final HomeActivity activity;
    public final int index;
    public ShortcutLongClick(HomeActivity a, int i) {
        activity = a;
        index = i;
    }

    @Override
    public final boolean onLongClick(View v) {
        HomeActivity a = activity;
        int i = index;
        if (i < a.homeLayout.homeButtons.size() && !"settings".equals(a.homeLayout.homeButtons.get(i))) a.openButton(a.homeLayout.homeButtons.get(i), true);
        return true;
    }
}
