/*
 * Builds one of two menu pages inside the app management screen, chosen by the mode given at
 * construction. Mode 10 lists quick controls and tools; any other value lists updates, help and
 * about entries. Each entry comes from addRow, which places it in a section box and in rows, and
 * rows is then linked into a focus chain with the activity's selected button. The focused row's
 * tag is kept in focusTag, saved to and restored from a bundle under "focus", and used by
 * onPanelShow to put focus back.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import home.quiet.tv.AppManagementActivity;

import java.util.ArrayList;

public final class SettingsPage extends AppManagementPanel {

    public final int mode;
    /**
     * Rows in creation order; both layouts add at least one, so rows.get(0) in onPanelShow exists.
     */
    public final ArrayList rows = new ArrayList();
    public String focusTag;
    public NoteController memos;
    /**
     * Set only in mode 10; otherwise it stays null, which onPanelRefresh checks.
     */
    public SettingsRow soundToggle;
    public SettingsRow memosRow;

    public SettingsPage(AppManagementActivity value, int value2) {
        super(value);
        mode = value2;
    }

    @Override
    public final void onPanelInit(Bundle value) {
        AppManagementActivity page = activity;
        rootLayout = page.createColumn();
        ClippingScrollView scrollArea = new ClippingScrollView(page, 1);
        scrollArea.setFocusable(false);
        scrollArea.setVerticalScrollBarEnabled(false);
        page.addScrollableRow(rootLayout, scrollArea);
        LinearLayout content = page.createColumn();
        scrollArea.addView(content);
        page.attachToBottomBar(rootLayout);
        if (mode == 10) {
            LinearLayout quick = addSection(content, page.useChineseText ? "\u5e38\u7528\u63a7\u5236" : "Quick controls");
            soundToggle = addRow(quick, page.useChineseText ? "\u6309\u952e\u97f3" : "Key sounds", "sound", "quick-sounds", new MenuActionTask(this, 0));
            SharedPreferences appearance = getSharedPreferences("desktop-settings", 0);
            getSharedPreferences("dock", 0);
            // If "show-date" was never saved, it is seeded from "show-time" (default true) so both
            // start out the same.
            if (!appearance.contains("show-date")) {
                appearance.edit().putBoolean("show-date", appearance.getBoolean("show-time", true)).apply();
            }
            // The toggle shows the stored key-sound choice, and is off when nothing is saved.
            soundToggle.updateState(appearance.getBoolean("key-sounds", false));
            addRow(quick, page.useChineseText ? "\u66f4\u6362\u58c1\u7eb8" : "Change background", "desktop", "quick-wallpaper", new MenuActionTask(this, 5));
            addRow(quick, page.useChineseText ? "\u7f51\u7edc\u8bbe\u7f6e" : "Network settings", "tools", "quick-network", new MenuActionTask(this, 6));
            addPanel(content, 12);
            LinearLayout resources = addSection(content, page.useChineseText ? "\u5de5\u5177" : "Tools");
            addRow(resources, page.useChineseText ? "\u6587\u4ef6\u4f20\u8f93" : "File transfer", "logs", "quick-files", new MenuActionTask(this, 7));
            // The notes controller exists only in mode 10; the lifecycle methods skip it when it
            // is null.
            memos = new NoteController(page, new MenuActionTask(this, 8), new HomeTaskRunner(page, 4));
            memosRow = addRow(resources, page.useChineseText ? "\u5907\u5fd8\u5f55" : "My notes", "logs", "quick-memos", new NoteAction(memos, 10));
            addRow(resources, page.useChineseText ? "\u4fe1\u53f7\u6e90" : "Inputs", "desktop", "quick-source", new MenuActionTask(this, 9));
        } else {
            LinearLayout section = addSection(content, page.useChineseText ? "\u8f6f\u4ef6\u66f4\u65b0" : "Software updates");
            addRow(section, page.useChineseText ? "\u8f6f\u4ef6\u66f4\u65b0" : "Software updates", "refresh", "help-update", new MenuActionTask(this, 10))
                    .setValueText("2.0.6 ".concat(UpdateDialog.channelName("test")));
            addPanel(content, 12);
            section = addSection(content, page.useChineseText ? "\u95ee\u9898\u4e0e\u53cd\u9988" : "Questions and feedback");
            addRow(section, page.useChineseText ? "\u5e38\u89c1\u95ee\u9898" : "Common questions", "info", "help-topics", new MenuActionTask(this, 1))
                    .setValueText(page.useChineseText ? "HOME\u3001\u5f00\u673a\u3001\u5b89\u88c5\u4e0e\u6062\u590d" : "HOME, startup, installation and recovery");
            addRow(section, page.useChineseText ? "\u5bfc\u51fa\u8bca\u65ad" : "Export diagnostics", "logs", "help-diagnostics", new MenuActionTask(this, 2))
                    .setValueText(page.useChineseText ? "\u624b\u673a\u626b\u7801\u4e0b\u8f7d" : "Scan to download");
            addRow(section, page.useChineseText ? "\u52a0\u5165\u4ea4\u6d41\u7fa4" : "Join the community", "info", "help-community", new MenuActionTask(this, 3))
                    .setValueText(page.useChineseText ? "\u63d0\u53cd\u9988\u3001\u63d0\u5efa\u8bae" : "Feedback and suggestions");
            addPanel(content, 12);
            section = addSection(content, page.useChineseText ? "\u5173\u4e8e" : "About");
            SettingsRow about = addRow(section, page.useChineseText ? "\u5173\u4e8e Quiet TV" : "About Quiet TV", "info", "help-about", new MenuActionTask(this, 4));
            about.setValueText(page.useChineseText ? "\u7248\u672c\u4e0e\u5f00\u6e90\u4fe1\u606f" : "Version and open-source information");
            // The about row gets its own drawable, with the color filter cleared, sized 24 × 24
            // design units with a 12-unit gap before the label.
            about.tinted = true;
            ImageView icon = about.iconView;
            android.graphics.drawable.Drawable drawable = about.themedContext.getDrawable(2131099703);
            icon.setImageDrawable(drawable);
            icon.clearColorFilter();
            icon.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) icon.getLayoutParams();
            layout.width = layout.height = about.themedContext.toPixels(24f);
            layout.rightMargin = about.themedContext.toPixels(12f);
            icon.setLayoutParams(layout);
        }
        // Must run after all rows exist, or later rows would be left out of the focus chain.
        AppManagementActivity.linkFocusChain((SettingsRow[]) rows.toArray(new SettingsRow[0]), page.getSelectedButton());
        // A null bundle leaves focusTag null, so onPanelShow picks the first row.
        if (value != null) focusTag = value.getString("focus");
        if (memos != null) memos.restoreState(value);
    }

    @Override
    public final void onPanelShow() {
        View target = focusTag == null ? null : rootLayout.findViewWithTag(focusTag);
        // Falls back to the first row when the saved target is missing, disabled or hidden.
        if (target == null || !target.isEnabled() || !target.isShown()) target = (View) rows.get(0);
        target.requestFocus();
    }

    @Override
    public final void onPanelRefresh() {
        active = true;
        if (memos != null) memos.openDialog();
        // The preference is re-read on each refresh so the toggle reflects changes made while the
        // page was away.
        if (soundToggle != null) {
            SharedPreferences appearance = getSharedPreferences("desktop-settings", 0);
            getSharedPreferences("dock", 0);
            if (!appearance.contains("show-date")) {
                appearance.edit().putBoolean("show-date", appearance.getBoolean("show-time", true)).apply();
            }
            soundToggle.updateState(appearance.getBoolean("key-sounds", false));
        }
    }

    @Override
    public final void onPanelPause() {
        if (memos != null) memos.destroy();
    }

    @Override
    public final void onPanelDestroy() {
        View focused = activity.getCurrentFocus();
        // The tag is recorded only while focus is inside this page and the focused view carries a
        // String tag; otherwise the earlier tag is kept.
        if (focused != null && rootLayout.hasFocus() && focused.getTag() instanceof String) focusTag = (String) focused.getTag();
        active = false;
    }

    @Override
    public final void onPanelCreate(Bundle outState) {
        View focused = activity.getCurrentFocus();
        if (focused != null && rootLayout.hasFocus() && focused.getTag() instanceof String) focusTag = (String) focused.getTag();
        // Writes the same key that onPanelInit reads back.
        outState.putString("focus", focusTag);
        if (memos != null) memos.saveState(outState);
    }

    @Override
    public final void handleBack() {
        // Back is two-step: focus first moves to the activity's selected button, and only a press
        // when hasFocusedButton reports true closes the activity.
        if (!hasFocusedButton()) activity.getSelectedButton().requestFocus();
        else closeActivity();
    }

    public final LinearLayout addSection(LinearLayout content, String title) {
        AppManagementActivity page = activity;
        content.addView(page.createSectionLabel(title));
        LinearLayout box = page.createPanel();
        content.addView(box);
        return box;
    }

    public final SettingsRow addRow(LinearLayout box, String label, String icon, String tag, Runnable action) {
        AppManagementActivity page = activity;
        SettingsRow row = page.createMenuItem(label, icon, tag);
        row.setArrowIcon("arrow");
        // The click listener wraps the given action, and the row is also recorded in rows for
        // focus linking.
        row.setOnClickListener(new ClickAction2(action, 8));
        page.addPanelRow(box, row);
        rows.add(row);
        return row;
    }
}
