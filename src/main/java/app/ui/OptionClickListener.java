/*
 * Click handler shared by two option pickers, with kind fixed by the constructor that ran and the
 * untyped fields cast back inside onClick. Kind 0 saves a rest-theme colour through the panel's
 * prefs, rebuilds the panel and redraws every option row to mark the chosen colour. Kind 1 deletes
 * the wallpaper named by a ThemeInfo, picks a neighbouring entry, rebuilds the wallpaper picker
 * and closes the dialog.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public final class OptionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object values;
    public final int index;
    public final Object items;
    public final KeyEvent.Callback view;
    public final String[] labels;

    public OptionClickListener(ChildModePanel target, int[] values, int index,
                               DesktopBackupManager items, LinearLayout view, String[] labels) {
        this.kind = 0;
        this.target = target;
        this.values = values;
        this.index = index;
        this.items = items;
        this.view = view;
        this.labels = labels;
    }

    public OptionClickListener(WallpaperScreen target, ThemeInfo values, ArrayList items,
                               String[] labels, int index, KeyAwareDialog view) {
        this.kind = 1;
        this.target = target;
        this.values = values;
        this.items = items;
        this.labels = labels;
        this.index = index;
        this.view = view;
    }

    @Override
    public final void onClick(View clicked) {
        switch (kind) {
            case 0: {
                ChildModePanel panel = (ChildModePanel) target;
                int[] colors = (int[]) values;
                DesktopBackupManager toastLambda = (DesktopBackupManager) items;
                LinearLayout parent = (LinearLayout) view;
                // When the save fails only the message is shown, so the panel is not rebuilt and
                // the rows keep their old marks.
                if (!panel.prefs.setRestTheme(colors[index])) {
                    toastLambda.showMessage("保存失败，请重试");
                    break;
                }
                panel.rebuildSettingsPanel();
                // Each child of parent must be a LinearLayout with a TextView at child index 1,
                // and colors and labels need at least as many entries as there are children, or
                // the casts or array reads throw.
                for (int j = 0; j < parent.getChildCount(); j++) {
                    LinearLayout other = (LinearLayout) parent.getChildAt(j);
                    // Rows are matched by colour value rather than position, so any row holding
                    // the same colour as the chosen one gets -1 as the fifth RoundedDrawable
                    // argument and a check mark; the others get 704643071.
                    other.setBackgroundDrawable(new RoundedDrawable(panel.density, 12.0F, 12.0F,
                            234881023, colors[j] == colors[index] ? -1 : 704643071, false, false));
                    TextView label = (TextView) other.getChildAt(1);
                    label.setText(CheckLabelDrawable.labelWithCheck(labels[j],
                            colors[j] == colors[index], panel.density));
                }
                break;
            }
            default: {
                WallpaperScreen screen = (WallpaperScreen) target;
                ThemeInfo previous = (ThemeInfo) values;
                ArrayList shuffleModes = (ArrayList) items;
                String[] selected = labels;
                int position = index;
                KeyAwareDialog d = (KeyAwareDialog) view;
                WallpaperStore settings = screen.settings;
                // If a step throws IOException the later steps are skipped, so the picker is not
                // rebuilt and the dialog stays open while the status text is shown.
                try {
                    String previousPath = previous.themeId;
                    String previousKey = settings.getCacheKey(previousPath);
                    settings.deleteWallpaper(previousPath);
                    screen.snapshotCache.remove(previousKey);
                    shuffleModes.remove(previousPath);
                    // The position is clamped to the shortened list: with [a, b, c] and position
                    // 2, removing c leaves size 2, min(2, 1) = 1, so b is chosen; an emptied list
                    // yields "default".
                    selected[0] = shuffleModes.isEmpty()
                            ? "default"
                            : (String) shuffleModes.get(Math.max(0, Math.min(position, shuffleModes.size() - 1)));
                    screen.rebuildPicker(selected[0], false);
                    d.dismiss();
                    KeyTracker.reportPendingKey();
                } catch (IOException ex) {
                    screen.showStatus(screen.chinese
                                    ? "删除失败，请检查电视存储后重试"
                                    : "Unable to delete. Check TV storage and retry.",
                            2);
                }
                break;
            }
        }
    }
}
