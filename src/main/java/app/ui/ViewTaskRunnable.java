/*
 * Runs one deferred task on an apps panel, chosen by an action number. The tasks are reloading the
 * list, reloading app names, finishing first-time setup, restoring focus in the details view and
 * opening the autostart sheet. Most branches first check that the panel is still attached, that
 * its activity is not finishing, or both.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Runs one panel task chosen by action. Any value above 4 refreshes when the phone key changed.
 */
public final class ViewTaskRunnable implements Runnable {

    public final int action;
    public final AppsPanel target;

    public ViewTaskRunnable(AppsPanel page, int actionId) {
        action = actionId;
        target = page;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                AppsPanel panel = target;
                // Does nothing once the panel is detached or its activity is finishing.
                if (panel.attached && !panel.activity.isFinishing()) {
                    panel.loadGeneration++;
                    panel.refreshing = false;
                    panel.requestRefresh();
                    break;
                }
                break;
            }
            case 1: {
                target.reloadAppNames(false);
                break;
            }
            case 2: {
                AppsPanel panel = target;
                // initialized is set even while the panel is detached; only the refresh itself
                // waits for it to be attached.
                panel.initialized = true;
                if (panel.attached) {
                    panel.requestRefresh();
                    break;
                }
                break;
            }
            case 3: {
                AppsPanel panel = target;
                // Focus is not moved while the activity is finishing or a dialog is open, and a
                // detached panel keeps its saved focusTag.
                if (!panel.activity.isFinishing() && panel.activeDialog == null) {
                    if (panel.attached) {
                        String expectedTag = panel.focusedPackage;
                        String currentTag = panel.selectedPackage;
                        View restored;
                        // The saved tag is valid only for the app whose details it was saved in.
                        if (expectedTag.equals(currentTag)) {
                            ViewGroup gridRoot = panel.detailContainer;
                            restored = gridRoot.findViewWithTag(panel.focusTag);
                        } else {
                            restored = null;
                        }
                        // The tag is cleared right after the lookup, whether or not a view was
                        // found, so it is used at most once.
                        panel.focusTag = "";
                        // A disabled view cannot take focus; look outward for the nearest usable sibling.
                        if (restored != null && !restored.isEnabled() && restored.getParent() instanceof ViewGroup) {
                            ViewGroup parent = (ViewGroup) restored.getParent();
                            int originalIndex = parent.indexOfChild(restored);
                            int distance = 1;
                            View fallback = null;
                            // The search widens one step at a time, trying the earlier side first.
                            // For a disabled child at index 2 of five, it tries 1, then 3, then 0,
                            // then 4, and it stops at the first enabled, focusable child or when
                            // the distance reaches the child count.
                            while (distance < parent.getChildCount() && fallback == null) {
                                int earlierIndex = originalIndex - distance;
                                int laterIndex = originalIndex + distance;
                                if (earlierIndex >= 0 && parent.getChildAt(earlierIndex).isEnabled()
                                        && parent.getChildAt(earlierIndex).isFocusable()) {
                                    fallback = parent.getChildAt(earlierIndex);
                                } else if (laterIndex < parent.getChildCount() && parent.getChildAt(laterIndex).isEnabled()
                                        && parent.getChildAt(laterIndex).isFocusable()) {
                                    fallback = parent.getChildAt(laterIndex);
                                }
                                distance++;
                            }
                            // If no sibling qualifies, restored becomes null.
                            restored = fallback;
                        }
                        // Only an enabled view takes focus here; with no usable view, the panel's
                        // postFocusRestore(true) is called instead.
                        if (restored != null && restored.isEnabled()) {
                            restored.requestFocusFromTouch();
                            break;
                        }
                        panel.postFocusRestore(true);
                    }
                    break;
                }
                break;
            }
            case 4: {
                target.showAutostartSheet();
                break;
            }
            default: {
                target.refreshIfPhoneKeyChanged();
                break;
            }
        }
    }
}
