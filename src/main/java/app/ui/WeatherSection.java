/*
 * Builds the weather part of a settings screen: a scrolling column with a location row, a refresh
 * row, a source row and a live status line. WeatherRefresher calls updateWeatherSection with each
 * report, status and loading flag. The method then rewrites the row values, focus links and status
 * text from those values and from HomePrefs. The refreshing and refreshPending flags follow one
 * manual refresh from the click, through a loading callback, to the next non-loading callback,
 * which shows a success or warning toast.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class WeatherSection {

    public final AppManagementActivity activity;
    public final HomePrefs locationSettings;
    public final WeatherRefresher weatherService;
    public final WeatherSettingsSheet refreshController;
    public final ClippingScrollView scrollView;
    public final LinearLayout rowContainer;
    public final SettingsRow cityRow;
    public final SettingsRow sourceRow;
    public final SettingsRow refreshRow;
    public final TextView summaryText;
    /**
     * True from a manual refresh click until its outcome is reported; while set, further clicks
     * only warn.
     */
    public boolean refreshing;
    /**
     * Set by a loading callback during a manual refresh, so only a later non-loading callback can
     * end that refresh.
     */
    public boolean refreshPending;
    public boolean ready;

    public WeatherSection(AppManagementActivity activity) {
        this.activity = activity;
        this.locationSettings = new HomePrefs(activity, 3);
        weatherService = new WeatherRefresher(
                activity,
                activity.useChineseText,
                this::updateWeatherSection
        );
        refreshController = new WeatherSettingsSheet(
                activity,
                weatherService::forceRefresh,
                weatherService::publishState
        );
        scrollView = new ClippingScrollView(activity, 1);
        // The scroll view itself takes no focus, so focus lands on the rows.
        scrollView.setFocusable(false);
        scrollView.setVerticalScrollBarEnabled(false);
        rowContainer = activity.createColumn();
        scrollView.addView(rowContainer);

        rowContainer.addView(activity.createSectionLabel(localize("天气", "Weather")));
        LinearLayout card = activity.createPanel();
        rowContainer.addView(card);
        cityRow = activity.createMenuItem(localize("天气位置", "Weather location"), "pin", "city");
        cityRow.setArrowIcon("arrow");
        cityRow.setOnClickListener(new SourceClickListener(this, 0));
        activity.addPanelRow(card, cityRow);
        refreshRow = activity.createMenuItem(localize("刷新天气", "Refresh weather"), "refresh", "refresh");
        refreshRow.setOnClickListener(view -> activity.startHapticAction(
                view, () -> {
                    if (refreshing) {
                        Toaster.showWarning(activity, localize("天气正在更新中，请稍候", "Weather update in progress"));
                        return;
                    }
                    refreshing = true;
                    // Cleared here so that a loading callback from before this click cannot count
                    // toward this refresh.
                    refreshPending = false;
                    weatherService.forceRefresh();
                }
        ));
        activity.addPanelRow(card, refreshRow);
        sourceRow = activity.createMenuItem(localize("来源与服务", "Sources and services"), "weather", "provider");
        sourceRow.setArrowIcon("arrow");
        sourceRow.setOnClickListener(new SourceClickListener(this, 1));
        activity.addPanelRow(card, sourceRow);
        summaryText = activity.createDimmedText("", 12);
        summaryText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = activity.toPixels(12f);
        rowContainer.addView(summaryText, statusParams);
        // Fills the rows from cached weather before any fetch, with an empty status and loading
        // false.
        updateWeatherSection(locationSettings.getCachedWeather(activity.useChineseText), "", false);
    }

    public void updateWeatherSection(WeatherReport report, String status, boolean loading) {
        if (refreshing) {
            // Example: a click sets refreshing, a loading callback sets refreshPending, and the
            // next non-loading callback clears refreshing and shows a toast; a non-loading
            // callback that arrives before any loading one shows no toast.
            if (loading) {
                refreshPending = true;
            } else if (refreshPending) {
                refreshing = false;
                // A non-empty service message or a missing report counts as failure; the service
                // message is shown when present.
                if (!weatherService.statusMessage.isEmpty() || report == null) {
                    String message = weatherService.statusMessage.isEmpty()
                            ? localize("天气更新未完成", "Weather update incomplete")
                            : weatherService.statusMessage;
                    Toaster.showWarning(activity, message);
                } else {
                    Toaster.showSuccess(activity, localize("天气已更新", "Weather updated"));
                }
            }
        }
        WeatherReport effective = report != null ? report
                : locationSettings.getCachedWeather(activity.useChineseText);
        // Automatic location shows the city from the report or the cache; manual location shows
        // the stored city preference.
        String city = locationSettings.isLocationUnset()
                ? (effective != null ? effective.city : "")
                : locationSettings.prefs.getString("city", "");
        cityRow.setValueText(
                localize(locationSettings.isLocationUnset() ? "自动定位" : "手动选择",
                        locationSettings.isLocationUnset() ? "Automatic" : "Manual")
                        + (city.isEmpty() ? "" : "  ".concat(city))
        );
        sourceRow.setValueText(
                "auto".equals(locationSettings.getProvider())
                        ? localize("自动切换", "Automatic fallback")
                        : WeatherClient.providerDisplayName(locationSettings.getProvider())
        );
        refreshRow.setRowEnabled(locationSettings.isWeatherEnabled());
        // When weather is off, the refresh row is disabled and focus links city and source
        // directly, skipping it.
        cityRow.setNextFocusDownId(locationSettings.isWeatherEnabled() ? refreshRow.getId() : sourceRow.getId());
        sourceRow.setNextFocusUpId(locationSettings.isWeatherEnabled() ? refreshRow.getId() : cityRow.getId());
        if (!locationSettings.isWeatherEnabled()) {
            refreshRow.setValueText(localize("天气已关闭", "Weather is off"));
        } else if (loading) {
            refreshRow.setValueText(localize("刷新中…", "Updating…"));
        } else if (report != null) {
            // The fetch time is shown as 24-hour HH:mm, for example "14:05 updated".
            refreshRow.setValueText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(report.fetchedAt))
                    + localize(" 更新", " updated"));
        } else {
            refreshRow.setValueText(localize(status.isEmpty() ? "尚未更新" : "更新失败",
                    status.isEmpty() ? "Not updated" : "Update failed"));
        }
        // The service message takes priority over the status passed in, and both are hidden when
        // weather is off.
        String effectiveStatus = !weatherService.statusMessage.isEmpty() ? weatherService.statusMessage : status;
        if (!locationSettings.isWeatherEnabled()) {
            effectiveStatus = "";
        }
        summaryText.setText(effectiveStatus);
        // An empty status hides the line entirely instead of leaving a blank gap.
        summaryText.setVisibility(summaryText.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public String localize(String chinese, String english) {
        if (activity.useChineseText) {
            return chinese;
        }
        return english;
    }

}
