/*
 * Key listener that moves D-pad focus for four owner types, chosen by action: filter buttons in an
 * AppsPanel, enabled buttons in a BatchModePanel, eight platform tabs in AppManagementActivity,
 * and children of a PopupContentView. The owner is cast to the type its case expects, so the
 * action and owner passed in must match. index is this view's position in its list, or for action
 * 2 a platform code. Key codes 19 to 22 are the D-pad up, down, left and right.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import home.quiet.tv.AppManagementActivity;

import java.util.ArrayList;

public final class KeyNavListener implements View.OnKeyListener {
    public final int action;
    public final Object owner;
    /**
     * For action 2 this is a code looked up in QuietTvUtils.platformCodeTable, not a list
     * position.
     */
    public final int index;

    public KeyNavListener(int index, int action, Object owner) {
        this.action = action;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean z = false;
        switch (this.action) {
            case 0: {
                AppsPanel appsPanel = (AppsPanel) this.owner;
                ArrayList buttons = appsPanel.filterButtons;
                // All four arrows are consumed on both key down and key up, but they act only on
                // non-up events, so each press moves once.
                if (!(keyCode == 21 || keyCode == 22 || keyCode == 19 || keyCode == 20)) {
                    return false;
                }
                z = true;
                // Down restores focus in the panel and up goes back to the activity's selected
                // button.
                if (keyEvent.getAction() != 1) {
                    if (keyCode == 20) {
                        appsPanel.postFocusRestore(false);
                    } else if (keyCode == 19) {
                        appsPanel.activity.getSelectedButton().requestFocus();
                    } else {
                        // The target index is clamped to the button list. Right on the last button
                        // moves to the refresh button; left on the first button stays put.
                        int max = Math.max(0, Math.min(buttons.size() - 1, this.index + (keyCode == 22 ? 1 : -1)));
                        if (max != this.index) {
                            ((Button) buttons.get(max)).requestFocusFromTouch();
                        } else if (keyCode == 22) {
                            appsPanel.refreshButton.requestFocusFromTouch();
                        }
                    }
                }
                return z;
            }
            case 1: {
                BatchModePanel iconLibraryPage = (BatchModePanel) this.owner;
                ArrayList focusableViews = iconLibraryPage.focusableViews;
                // Only key down is handled; key up and other keys return false.
                if (keyEvent.getAction() == 0) {
                    if (keyCode == 20) {
                        iconLibraryPage.focusCurrentItem();
                        return true;
                    } else if (keyCode == 19) {
                        iconLibraryPage.activity.getSelectedButton().requestFocus();
                        return true;
                    } else if (keyCode == 21 || keyCode == 22) {
                        int step = keyCode == 22 ? 1 : -1;
                        int position = this.index;
                        // Skip disabled buttons in the direction of travel
                        while (true) {
                            position += step;
                            // Reaching either end of the list keeps focus where it is but still
                            // consumes the key.
                            if (position < 0 || position >= focusableViews.size()) {
                                return true;
                            }
                            if (((Button) focusableViews.get(position)).isEnabled()) {
                                ((Button) focusableViews.get(position)).requestFocus();
                                return true;
                            }
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            case 2: {
                AppManagementActivity appManagementActivity = (AppManagementActivity) this.owner;
                if (keyCode == 21 || keyCode == 22 || keyCode == 20) {
                    z = true;
                    if (keyEvent.getAction() != 1) {
                        if (keyCode != 20) {
                            int[] codes = QuietTvUtils.platformCodeTable;
                            int current = 0;
                            // The last table entry equal to index wins, and an index missing from
                            // the table is treated as position 0.
                            for (int k = 0; k < 8; k++) {
                                if (codes[k] == this.index) {
                                    current = k;
                                }
                            }
                            // Wrap around the eight tabs
                            int next = codes[(current + (keyCode == 22 ? 1 : -1) + 8) % 8];
                            if (next != this.index) {
                                appManagementActivity.buttons[next].performClick();
                            }
                        } else {
                            appManagementActivity.focusSelectedTab();
                        }
                    }
                }
                return z;
            }
            default: {
                PopupContentView pressableLayout = (PopupContentView) this.owner;
                z = true;
                // Left and right are consumed with no movement, trapping horizontal focus in the
                // popup; up and down move to the neighbouring child, clamped to the first and last
                // child, on key down only, but are consumed on key up too.
                if (keyCode != 21 && keyCode != 22) {
                    if (keyCode != 19 && keyCode != 20) {
                        z = false;
                    } else if (keyEvent.getAction() == 0) {
                        int childCount = pressableLayout.getChildCount() - 1;
                        int step = keyCode == 19 ? -1 : 1;
                        pressableLayout.getChildAt(Math.max(0, Math.min(childCount, this.index + step))).requestFocus();
                    }
                }
                return z;
            }
        }
    }
}
