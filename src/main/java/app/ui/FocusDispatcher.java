/*
 * Routes focus changes from many screens through a single listener class. The integer kind selects
 * a branch, and that branch casts target and value to the types it expects. Most branches act only
 * when focus is gained: they record a tag, id or option on their owner, or update that owner's
 * selection and refresh its views. Branches 6 and 12 also handle focus loss. Branches 8 and 16
 * defer their work by posting a task, and branch 6 can post one too.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.action.AnswerRecord;
import app.action.DispatchTask;

/** Focus change listener whose behavior is selected by {@code kind}. */
public final class FocusDispatcher implements View.OnFocusChangeListener {
    /**
     * Selects the branch in onFocusChange. Values 0 to 16 have their own cases, and any other
     * value, negatives included, takes the default branch.
     */
    public final int kind;
    /**
     * Owner object that the branch for kind updates, such as a panel, sheet, adapter, scroll view
     * or settings screen.
     */
    public final Object target;
    /**
     * Per-kind payload: usually a tag or option string, but for some kinds an app entry, a wrapped
     * listener, an icon set or a tile view.
     */
    public final Object value;

    /**
     * Nothing checks that target and value match kind here. A mismatch only shows up as a
     * ClassCastException at the first focus event.
     */
    public FocusDispatcher(Object target, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Each case performs its own casts, so one listener type serves all the unrelated owners.
        switch (kind) {
            case 0: {
                AppListAdapter adapter = (AppListAdapter) target;
                AppEntry2 info = (AppEntry2) value;
                AppsPanel apps = (AppsPanel) adapter.panel;
                    // Ignores focus loss and refocusing the package that is already selected, so
                    // the details are rendered only on a real change.
                    if (!hasFocus || apps.selectedPackage.equals(info.packageName)) {
                        break;
                    }
                    apps.selectedPackage = info.packageName;
                    // Only children attached to listView are visited. The focused row is found by
                    // identity with v, and every other visible row is deselected.
                    for (int i = 0; i < apps.listView.getChildCount(); i++) {
                        apps.listView.getChildAt(i).setSelected(apps.listView.getChildAt(i) == v);
                    }
                    // Runs after selectedPackage is updated, so the details reflect the newly
                    // focused app.
                    apps.renderDetail();
                break;
            }

            // Remembers the focused option. Losing focus leaves the last recorded option in place.
            case 1: {
                BootSettingsController controller = (BootSettingsController) target;
                String option = (String) value;
                    if (hasFocus) {
                        controller.focusTarget = option;
                    }
                break;
            }

            case 2: {
                ChildModePanel panel = (ChildModePanel) target;
                String id = (String) value;
                    if (hasFocus) {
                        panel.focusTag = id;
                    }
                break;
            }

            case 3: {
                AppListAdapter adapter = (AppListAdapter) target;
                String pkg = (String) value;
                ChildModePanel panel = (ChildModePanel) adapter.panel;
                    if (hasFocus) {
                        // For pkg "com.example" the tag is "child-app-com.example". Rows are
                        // matched against the same string through their view tags, not by identity
                        // with v.
                        panel.focusTag = "child-app-".concat(pkg);
                        if (!panel.selectedPackage.equals(pkg)) {
                            panel.selectedPackage = pkg;
                            for (int i = 0; i < panel.listView.getChildCount(); i++) {
                                panel.listView.getChildAt(i)
                                        .setSelected("child-app-".concat(pkg).equals(panel.listView.getChildAt(i).getTag()));
                            }
                            // Refreshes details only when the selected package actually changed,
                            // not on every refocus.
                            panel.updateDetailPanel();
                        }
                    }
                break;
            }

            case 4: {
                AnswerRecord record = (AnswerRecord) target;
                String question = (String) value;
                    if (hasFocus) {
                        record.focus = question;
                    }
                break;
            }

            case 5: {
                DesktopBackupSheet sheet = (DesktopBackupSheet) target;
                String tag = (String) value;
                    if (hasFocus) {
                        sheet.focusTag = tag;
                    }
                break;
            }

            case 6: {
                DesktopSettings settings = (DesktopSettings) target;
                // The listener that was on the view before this one. It runs first so its
                // behaviour is kept, and null means there was none.
                View.OnFocusChangeListener original = (View.OnFocusChangeListener) value;
                if (original != null) {
                    original.onFocusChange(v, hasFocus);
                }

                // Only views registered in sliderBindings get slider handling. Other views skip
                // straight to the shared steps below.
                SliderControl slider = (SliderControl) settings.sliderBindings.get(v);
                if (slider != null) {
                    LinearLayout row = slider.container;
                    if (!hasFocus) {
                        // Stopped before the row is deactivated and recoloured, so the colours
                        // reflect the stopped state.
                        slider.stop();
                    }
                    row.setActivated(hasFocus);
                    QuietTvUtils.animatePressChildren(row, hasFocus);
                    slider.updateColors();
                }

                if (hasFocus) {
                    settings.onFocusChanged(v);
                    // Applies only when the view's down-focus target is the view itself. The task
                    // is posted, so it runs after this focus event completes.
                    if (v.getNextFocusDownId() == v.getId()) {
                        settings.settingsScroll.post(new TaskDispatcher(settings, v, 14));
                    }
                }

                HomePreview preview = settings.desktopPreview;
                // Toggles magnify only for the dock magnification slider and only when the state
                // differs, which avoids a redundant updateViews call.
                if (preview != null && v == settings.dockMagnificationSlider && preview.magnify != hasFocus) {
                    preview.magnify = hasFocus;
                    preview.updateViews();
                }
                break;
            }

            case 7: {
                DesktopGuard guard = (DesktopGuard) target;
                String id = (String) value;
                    if (hasFocus) {
                        guard.focusId = id;
                    }
                break;
            }

            case 8: {
                MediaLibraryPanel panel = (MediaLibraryPanel) target;
                String tag = (String) value;
                    if (hasFocus) {
                        // Work is deferred through the view's message queue rather than done
                        // during the focus callback.
                        v.post(new DispatchTask(panel, v, tag, 23));
                    }
                break;
            }

            case 9: {
                OptionSelector selector = (OptionSelector) target;
                String option = (String) value;
                    if (hasFocus) {
                        selector.currentValue = option;
                        TextView label = selector.confirmLabel;
                        if (label != null) {
                            // The label is cleared when the focused option equals the saved value.
                            // Otherwise it shows a fixed marker string.
                            label.setText(option.equals(selector.savedValue) ? "" : "\u5f85\u786e\u5b9a");
                        }
                        // For key "dock-limit" the option is parsed as an integer, so "5" is
                        // logged as Integer 5. A non-numeric option would throw
                        // NumberFormatException. Other keys log the raw string.
                        selector.listener.logEvent("dock-limit".equals(selector.key) ? Integer.valueOf(option) : option, selector.key);
                    }
                break;
            }

            case 10: {
                HelpSheet sheet = (HelpSheet) target;
                String section = (String) value;
                    if (hasFocus) {
                        sheet.returnSection = section;
                    }
                break;
            }

            case 11: {
                HomeButtonSheet sheet = (HomeButtonSheet) target;
                String slot = (String) value;
                    // Selection is ignored while actions are rebuilding, while a slot move is in
                    // progress (movingSlots non-null), or when the slot is already selected.
                    if (!hasFocus || sheet.rebuilding || sheet.movingSlots != null || sheet.selectedSlot.equals(slot)) {
                        break;
                    }
                    sheet.selectedSlot = slot;
                    sheet.rebuildActions();
                break;
            }

            case 12: {
                QuickPanelView panel = (QuickPanelView) target;
                String key = (String) value;
                View focusTarget = v;
                    if (hasFocus) {
                        panel.focusKey = key;
                        panel.host.clear();
                        // For a seek bar, its container is scrolled into view instead, so the
                        // whole row shows.
                        if (v instanceof SettingSeekBar) {
                            focusTarget = ((SettingSeekBar) v).container;
                        }
                        Rect rect = new Rect();
                        focusTarget.getDrawingRect(rect);
                        // A negative inset grows the rectangle vertically. If dp(4.0F) returns 8,
                        // a 40 px tall drawing rect becomes 56 px, leaving margin above and below.
                        rect.inset(0, -panel.dp(4.0F));
                        // Passing false lets the parent scroll with animation rather than jumping.
                        focusTarget.requestRectangleOnScreen(rect, false);
                    } else if (v instanceof SettingSeekBar) {
                        ((SettingSeekBar) v).deactivate();
                    }
                break;
            }

            case 13: {
                BatchIconDialog dialog = (BatchIconDialog) target;
                String tab = (String) value;
                    if (hasFocus) {
                        dialog.selectTab(tab);
                    }
                break;
            }

            case 14: {
                BatchModePanel page = (BatchModePanel) target;
                String action = (String) value;
                    // Only these two actions change the status text. Focusing any other action
                    // leaves the current text in place.
                    if (hasFocus && ("icons-batch".equals(action) || "icons-upload".equals(action))) {
                        // localize receives a pair of strings and picks one, and each action has
                        // its own pair.
                        page.statusView.setText("icons-batch".equals(action)
                            ? page.localize("\u786e\u5b9a  \u4e00\u952e\u5339\u914d\u5e76\u9884\u89c8    \u8fd4\u56de  \u4e0a\u4e00\u7ea7", "OK  Match and review    Back  Previous")
                            : page.localize("\u786e\u5b9a  \u626b\u7801\u4e0a\u4f20    \u8fd4\u56de  \u4e0a\u4e00\u7ea7", "OK  Scan to upload    Back  Previous"));
                    }
                break;
            }

            case 15: {
                // Kind 15 reuses an adapter whose panel must be a BatchModePanel.
                AppListAdapter adapter = (AppListAdapter) target;
                IconSet icon = (IconSet) value;
                    if (hasFocus) {
                        ((BatchModePanel) adapter.panel).selectIcon(icon);
                    }
                break;
            }

            case 16: {
                HorizontalScrollView scrollView = (HorizontalScrollView) target;
                AlphaFadeView tile = (AlphaFadeView) value;
                    if (hasFocus) {
                        // Posting through the scroll view runs the tile action after the focus
                        // change has been processed.
                        scrollView.post(new ViewAction(tile, 4));
                    }
                break;
            }

            // Catch-all branch that treats target as a SourceSheet and records the focused tag
            // only on gain.
            default: {
                SourceSheet sheet = (SourceSheet) target;
                String tag = (String) value;
                    if (hasFocus) {
                        sheet.focus = tag;
                    }
                break;
            }

        }
    }
}
