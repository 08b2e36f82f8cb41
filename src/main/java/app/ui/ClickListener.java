/*
 * Routes a view click to one of ten actions chosen by kind, casting target to the owner that
 * action needs. Most branches flip or reset a few fields on that owner and then ask it to refresh,
 * navigate or post follow-up work.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import app.action.AnswerRecord;
import app.io.CancelCheck;
import home.quiet.tv.HomeActivity;

import java.util.Iterator;
import java.util.Map;

public final class ClickListener implements View.OnClickListener {
    /**
     * Values 0 to 8 come from the (kind, target) constructor; 9 comes only from the two-argument
     * constructor and takes the default branch.
     */
    public final int kind;
    public final Object target;

    public ClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ChildQrCard card = (ChildQrCard) target;
                // Clicks on an inactive card do nothing; lastUrl is cleared before refresh, so the
                // card no longer holds its previous URL.
                if (card.active) {
                    card.cm.startConnecting();
                    card.lastUrl = "";
                    card.refresh();
                }
                break;
            case 1:
                AnswerRecord record = (AnswerRecord) target;
                record.cancelCheck.execute(new QuizSettingsTask(record, 1));
                break;
            case 2:
                DesktopBackupSheet ctrl = (DesktopBackupSheet) target;
                // Incrementing exportToken gives later work a value distinct from any held by
                // earlier tasks, before the session is cancelled and busy cleared.
                ctrl.exportToken++;
                ctrl.pendingLabel = "";
                ctrl.cancelSession();
                ctrl.busy = false;
                ctrl.navigate("import", "backup-phone-import");
                break;
            case 3:
                OptionSelector selector = (OptionSelector) target;
                // The first click enters pending mode, resets currentValue to savedValue, rebuilds
                // and posts that value; a click while pending applies it.
                if (selector.pendingChange) {
                    selector.applyValue(true);
                } else {
                    selector.pendingChange = true;
                    selector.currentValue = selector.savedValue;
                    selector.rebuild();
                    String value = selector.savedValue;
                    selector.post(new MediaTask2(selector, value, 0));
                }
                break;
            case 4:
                ((HelpSheet) target).goBack();
                break;
            case 5:
                OverlayView tile = (OverlayView) target;
                HomeActivity activity = tile.activity;
                // Tiles without an item ignore clicks; while a move selection exists the click
                // moves the item, otherwise it focuses and activates this tile.
                if (tile.item != null) {
                    if (!activity.moveSelection.isEmpty()) {
                        activity.moveItem();
                    } else {
                        HomeActivity.focusTile(activity, tile);
                        activity.activateFocused();
                    }
                }
                break;
            case 6:
                FrameLayout row = (FrameLayout) target;
                // Disabled rows ignore the click; focus is taken from touch before performClick so
                // the row is focused when its own click handler runs.
                if (row.isEnabled()) {
                    row.requestFocusFromTouch();
                    row.performClick();
                }
                break;
            case 7:
                ((DispatchTask4) target).run();
                break;
            case 8:
                BatchIconDialog dialog = (BatchIconDialog) target;
                Map picks = dialog.manualPicks;
                // Toggles replaceCustom and re-derives picks for automatic rows only: with the
                // toggle on, a custom row with exactly one candidate and a status other than
                // "current" maps its package to iconId; every other automatic row is removed, and
                // non-automatic picks are left as they are.
                dialog.replaceCustom = !dialog.replaceCustom;
                Iterator iterator = ((java.util.List) dialog.catalog.rows).iterator();
                while (iterator.hasNext()) {
                    ChoiceItem item = (ChoiceItem) iterator.next();
                    if (item.automatic) {
                        String id = item.packageName;
                        if (!dialog.replaceCustom || !item.custom || item.candidates.size() != 1 || item.status.equals("current")) {
                            picks.remove(id);
                        } else {
                            picks.put(id, item.iconId);
                        }
                    }
                }
                dialog.populate("batch-cover-custom");
                break;
            default:
                ((KeyAwareDialog) target).dismiss();
                // The dialog is dismissed before reportPendingKey is called.
                KeyTracker.reportPendingKey();
                break;
        }
    }

    /**
     * host is not stored; only the dialog is kept, and kind 9 sends clicks to the default branch.
     */
    public ClickListener(WallpaperScreen host, KeyAwareDialog dialog) {
        kind = 9;
        this.target = dialog;
    }
}
