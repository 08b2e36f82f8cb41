/*
 * Refreshes update-related UI for one target chosen by kind: 0 a HelpSheet, 1 a HostActivity's
 * badge view, 2 an UpdateStateBridge, and anything else a LicensePage. The target must be of the
 * type its kind casts to, or a ClassCastException is thrown. The badge and LicensePage paths ask
 * UpdateManager whether it holds an available update. They reflect the answer in a flag, a content
 * description and a redraw.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

public final class UpdateCheckTask {
    public final int kind;
    public final Object target;

    public UpdateCheckTask(int kind, Object whoRuns) {
        this.kind = kind;
        this.target = whoRuns;
    }

    public final void runUpdateAction() {
        switch (this.kind) {
            case 0: {
                HelpSheet control = (HelpSheet)this.target;
                // Refreshes only when the sheet is open, shows the "update" section and firstOpen
                // is set.
                if (!control.isSheetOpen() || !control.section.equals("update") || !control.firstOpen) break;
                control.updater.refresh();
                break;
            }
            case 1: {
                HostActivity activity = (HostActivity)this.target;
                UpdateBadgeView bvHolder = activity.focusHelper;
                if (bvHolder == null) break;
                UpdateManager manager = UpdateManager.getInstance(activity);
                boolean flag = manager.availableUpdate != null;
                bvHolder.showBadge = flag;
                View anchor = bvHolder.anchor;
                // An anchor that is not a TextView falls back to a fixed label, and the fixed
                // suffix is added only when an update is available.
                String text = anchor instanceof TextView ? ((TextView)anchor).getText().toString() : "\u7248\u672c\u66f4\u65b0";
                String summary = flag ? "\uff0c\u6709\u65b0\u7248\u672c" : "";
                anchor.setContentDescription((CharSequence)(text + summary));
                bvHolder.invalidate();
                break;
            }
            case 2: {
                ((UpdateStateBridge)this.target).refreshState();
                break;
            }
            default: {
                LicensePage page = (LicensePage)this.target;
                VersionIndicator about = page.settingsView;
                if (about != null) {
                    UpdateManager manager = UpdateManager.getInstance(page);
                    boolean flag = manager.availableUpdate != null;
                    about.showIndicator = flag;
                    String desc = flag ? "\u68c0\u67e5\u66f4\u65b0\uff0c\u6709\u65b0\u7248\u672c" : "\u68c0\u67e5\u66f4\u65b0";
                    about.checkUpdateButton.setContentDescription((CharSequence)desc);
                    about.content.invalidate();
                }
                // The presenter refreshes even when there is no settings view.
                if (page.presenter == null) break;
                page.presenter.refresh();
            }
        }
    }
}
