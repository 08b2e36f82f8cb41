/*
 * Routes a click to one of three behaviours chosen by kind: 0 selects an app row in an AppsPanel,
 * 1 selects an app row in a ChildModePanel, and any other value toggles a desktop setting. The
 * owner, source and value fields are cast according to kind, so whoever builds the handler must
 * pass objects of the matching types or onClick throws ClassCastException. Both selection paths
 * store the chosen package on the panel, refresh its detail view only when the selection changed,
 * move focus and report the select key. The settings path writes the inverse of the row's tinted
 * flag to the matching preference and always finishes with refreshValues.
 */
package app.ui;

import android.view.View;

import home.quiet.tv.AppManagementActivity;

import java.io.IOException;

public final class ClickHandler implements View.OnClickListener {
    public final Object owner;
    public final Object source;
    public final Object value;
    public final int kind;

    public ClickHandler(Object owner, Object source, Object value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.source = source;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                AppListAdapter adapter = (AppListAdapter) owner;
                RowViewHolder holder = (RowViewHolder) source;
                AppEntry2 app = (AppEntry2) value;
                // The row takes focus first so that a touch click still leaves focus inside the
                // list before it moves on to focusTarget below.
                holder.root.requestFocusFromTouch();
                AppsPanel tab = (AppsPanel) adapter.panel;
                // selectedPackage must be non-null. Clicking the already selected app skips marking and
                // refresh but still moves focus and reports the key.
                if (!tab.selectedPackage.equals(app.packageName)) {
                    tab.selectedPackage = app.packageName;
                    int index = 0;
                    // Compares each visible child with the clicked view, so only the clicked row
                    // stays marked; this must run before view is reassigned on the line after the
                    // block.
                    while (index < tab.listView.getChildCount()) {
                        View child = tab.listView.getChildAt(index);
                        child.setSelected(child == view);
                        index++;
                    }
                    tab.renderDetail();
                }
                // focusTarget may be null, in which case focus stays on the clicked row.
                view = tab.focusTarget;
                if (view != null) {
                    view.requestFocusFromTouch();
                }
                KeyTracker.reportSelectKey();
                break;
            }
            case 1: {
                AppListAdapter adapter = (AppListAdapter) owner;
                ItemRowHolder holder = (ItemRowHolder) source;
                String app = (String) value;
                holder.container.requestFocusFromTouch();
                ChildModePanel tab = (ChildModePanel) adapter.panel;
                if (!tab.selectedPackage.equals(app)) {
                    tab.selectedPackage = app;
                    tab.updateDetailPanel();
                }
                // Runs whether or not the selection changed, so clicking the current app still
                // moves focus into the detail rows.
                tab.focusRowFrom(0);
                KeyTracker.reportSelectKey();
                break;
            }
            default: {
                DesktopSettings from = (DesktopSettings) owner;
                SettingsRow row = (SettingsRow) source;
                String key = (String) value;
                from.onFocusChanged(view);
                // Cleared up front so an earlier error text does not linger; it is set again only
                // if a write below throws IOException.
                from.statusOverride = "";
                // The row's tint shows the current value, so a tinted row writes false and an
                // untinted one writes true.
                boolean nextValue = !row.tinted;
                try {
                    // global-glass and dock-magnify pass the key itself as the setting name, while
                    // lunar-date and seconds map to different names; an unknown key writes nothing
                    // and only refreshValues runs.
                    switch (key) {
                        case "global-glass": {
                            from.prefs.setAppearance(nextValue, key);
                            break;
                        } case "dock-background": {
                            from.prefs.setShowDockBackground(nextValue);
                            break;
                        } case "dock-magnify": {
                            from.prefs.setAppearance(nextValue, key);
                            break;
                        } case "home-apps": {
                            from.prefs.setShowHomeApps(nextValue);
                            break;
                        } case "time": {
                            from.prefs.setShowTime(nextValue);
                            break;
                        } case "date": {
                            from.prefs.setShowDate(nextValue);
                            break;
                        } case "lunar-date": {
                            from.prefs.setSetting(nextValue, "show-lunar-date");
                            break;
                        } case "seconds": {
                            from.prefs.setSetting(nextValue, "show-seconds");
                            break;
                        } case "greeting": {
                            from.prefs.setGreetingEnabled(nextValue);
                            break;
                        } case "all-apps-names": {
                            from.prefs.setShowAllAppsNames(nextValue);
                            break;
                        } case "weather": {
                            HomePrefs weatherPrefs = from.screenState;
                            // The write is made while holding the shared writeLock; apply commits
                            // the edit asynchronously.
                            synchronized (QuizSettingsStore.writeLock) {
                                weatherPrefs.prefs.edit().putBoolean("enabled", nextValue).apply();
                            }
                            AppManagementActivity activity = from.activity;
                            // Refresh the panels at indices 8 and 11.
                            int[] panelIndices = {8, 11};
                            for (int index = 0; index < 2; index++) {
                                // A panel slot can be null, and such slots are skipped; a non-null
                                // slot is cast to DesktopSettingsPage, so it must be of that type.
                                AppManagementPanel panel = activity.panels[panelIndices[index]];
                                if (panel != null) {
                                    WeatherSection card = ((DesktopSettingsPage) panel).pageViews;
                                    card.weatherService.publishState();
                                    WeatherRefresher scene = card.weatherService;
                                    // A refresh is requested only when weather data is already
                                    // cached; publishState runs either way.
                                    if (scene.cachedWeather != null) {
                                        scene.refresh(false);
                                    }
                                }
                            }
                            break;
                        } default: {
                            break;
                        }
                    }
                } catch (IOException exception) {
                    // The message is stored in statusOverride and shown as an error, and the
                    // status is updated, before refreshValues re-reads the stored values.
                    from.statusOverride = exception.getMessage();
                    from.showError(exception.getMessage());
                    from.updateStatus();
                }
                from.refreshValues();
                break;
            }
        }
    }
}
