/*
 * Handles long presses in two ways chosen by kind. On a home tile it focuses the tile and opens
 * that tile's app actions. On a settings page it builds a localized options dialog whose labels
 * and runnables are filled in parallel lists, so a tapped item's index selects its matching
 * action. While the page's dialog field is non-null, further long presses on the page do nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import app.dialog.ExecutorAdapter;
import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeActivity;

import java.util.ArrayList;

/**
 * Kind 0 expects an OverlayView target; every other kind expects a SettingsState.
 */
public final class LongClickHandler implements View.OnLongClickListener {
    public final int kind;
    public final Object target;

    public LongClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
            case 0: {
                OverlayView tile = (OverlayView) target;
                HomeActivity activity = tile.activity;
                // The tile must hold an item and no overlay may be open, so long presses on tiles
                // behind an open overlay are ignored.
                if (tile.item != null && activity.activeOverlays.isEmpty()) {

                    HomeActivity.focusTile(activity, tile);
                    activity.openAppActions(tile.item);
                }
                break;
            }
            default: {
                DesktopSettingsPage state = (DesktopSettingsPage) target;
                AppManagementActivity activity = state.activity;
                if (state.dialog != null) {
                    break;
                }
                ArrayList<String> labels = new ArrayList();
                ArrayList<Runnable> actions = new ArrayList();
                labels.add(activity.useChineseText ? "\u5c1d\u8bd5\u5176\u4ed6\u6253\u5f00\u65b9\u5f0f" : "Try another way");
                actions.add(new RefreshTask(state, 3));
                SettingsLaunchAttempt attempt = state.settingsEntry;
                // The remember option is offered only when a launch attempt exists with status 1
                // or 2.
                if (attempt != null && (attempt.status == 1 || attempt.status == 2)) {

                    labels.add(activity.useChineseText ? "\u5df2\u6b63\u5e38\u6253\u5f00\uff0c\u8bb0\u4f4f\u6b64\u65b9\u5f0f" : "It worked; remember this way");
                    actions.add(new app.ui.UiUpdateTask(state, attempt, 7));
                }
                // The detect-again option appears only after at least one entry has been seen.
                if (!state.seenEntries.isEmpty()) {
                    labels.add(activity.useChineseText ? "\u91cd\u65b0\u68c0\u6d4b\u5165\u53e3" : "Detect entries again");
                    actions.add(new RefreshTask(state, 4));
                }
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(activity.useChineseText ? "\u539f\u8bbe\u7f6e" : "TV system settings").setItems((CharSequence[]) labels.toArray(new String[0]), new DialogClickHandler(2, actions)).setNegativeButton(activity.useChineseText ? "\u8fd4\u56de" : "Back", null).create();
                // The dialog is stored before it is shown, so a repeated long press finds it and
                // returns early.
                state.dialog = dialog;
                dialog.setOnDismissListener(new DismissHandler3(17, state));
                dialog.show();
                RoundedButtonDrawable.styleDialog(dialog, state.density, new BackupStatusListener(state), new ExecutorAdapter(2, activity));
                break;
            }
        }

        // Returns true even when nothing opened, consuming the long press so no click follows it.
        return true;
    }
}
