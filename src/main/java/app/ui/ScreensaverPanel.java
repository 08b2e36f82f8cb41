/*
 * Builds and drives the screensaver settings list inside a given container, keeping the shown rows
 * in step with the ScreensaverSettings held by a CatalogStore. The constructor loads the settings
 * and builds the views; if reading fails, only an error message and a retry button are shown.
 * Edits go through applyConfig, which transforms and saves the stored settings under a lock. Then
 * refreshVisibility re-derives which rows show and their states, and updatePreview pushes a
 * preview into the host's WeatherView, built from the config plus any pending choices. The string
 * fields are pending choices that override the saved config in the preview only while non-empty.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;

import java.io.IOException;

public final class ScreensaverPanel {
    public final HostActivity activity;
    public final LinearLayout container;
    public final MediaImportDialog settings;
    public final SettingsRouter host;
    public final HomeTask refresher;
    public final CatalogStore configStore;
    public final WallpaperStore mediaRegistry;
    /**
     * Last loaded or saved settings; null until the first successful load, and refreshVisibility
     * and updatePreview return at once while it is null.
     */
    public ScreensaverSettings config;
    public SettingsRow mediaRow;
    public SettingsRow soundRow;
    public SettingsRow clockRow;
    public SettingsRow weatherRow;
    public SettingsRow analogRow;
    public SettingsRow calendarRow;
    public SettingsRow lunarRow;
    public SettingsRow secondsRow;
    public OptionSelector saverWaitOption;
    public OptionSelector contentOption;
    public OptionSelector clockPositionOption;
    public OptionSelector weatherPositionOption;
    public OptionSelector analogStyleOption;
    public OptionSelector digitalLayoutOption;
    public SettingsRow flipSecondsRow;
    public SettingsRow flipSoundRow;
    public LinearLayout mediaPanelView;
    public MediaLibraryPanel mediaPanel;
    /**
     * Set by selectMedia; together with custom mode it shows the media library panel and turns the
     * media row's arrow to settings-up.
     */
    public boolean changed;
    /**
     * Media id picked but not yet saved; while empty, the preview and the media row fall back to
     * config.mediaId.
     */
    public String selectedMedia = "";
    /**
     * A non-empty value replaces the mode in the preview only; applyEdit clears it after a
     * successful save.
     */
    public String overrideKey = "";
    /**
     * clockFilter, positionFilter, styleFilter and layoutFilter override clock position, weather
     * position, analog style and digital layout in the preview, each ignored while empty.
     */
    public String clockFilter = "";
    public String positionFilter = "";
    public String styleFilter = "";
    public String layoutFilter = "";
    /**
     * Message from the last failed load or save; set back to empty after a success.
     */
    public String loadError = "";

    public ScreensaverPanel(HostActivity activity, LinearLayout container, MediaImportDialog settings, SettingsRouter host, HomeTask refresher) {
        this.activity = activity;
        this.container = container;
        this.settings = settings;
        this.host = host;
        this.refresher = refresher;
        // Both stores are fetched before loadSettings because loading, building and refreshing all
        // read them.
        configStore = CatalogStore.getInstance(activity);
        mediaRegistry = WallpaperStore.getInstance(activity);
        loadSettings();
    }

    public final void loadSettings() {
        try {
            config = configStore.getSettingsFor(mediaRegistry.copyCatalog());
            loadError = "";
            buildViews();
        } catch (IOException e) {
            // On a read failure, config is not reassigned; the container is replaced by a message
            // and a retry button handled by DeferredAction2 kind 13 on this panel.
            loadError = activity.selectByMode("屏保设置无法读取，原配置已保留", "Unable to read screensaver settings");
            container.removeAllViews();
            TextView error = activity.createTextView(loadError, 12);
            // Unit 0 is pixels, so the size is first converted with toPixels.
            error.setTextSize(0, activity.toPixels(11.5199995f));
            // ARGB white with alpha 0xb3, about 70 percent opacity.
            error.setTextColor(0xb3ffffff);
            container.addView(error);
            container.addView(activity.createButton(activity.selectByMode("重新读取", "Read again"), new DeferredAction2(13, this)));
        }
    }

    /**
     * Clears the container and adds every row and selector in display order; all start shown, and
     * the final refreshVisibility hides those the current config does not use. Calling it again
     * replaces every view field, so older view references go stale.
     */
    public final void buildViews() {
        container.removeAllViews();
        SaverSettingsListener listener = new SaverSettingsListener(this);
        // Values are idle minutes as strings, with 0 labelled Off; values and labels are parallel
        // arrays, so they must keep the same length and order.
        saverWaitOption = new OptionSelector(activity, "saver-wait", activity.selectByMode("闲置等待时间", "Idle timeout"),
                new String[]{"0", "1", "2", "5", "10", "15", "30"},
                new String[]{activity.selectByMode("关闭", "Off"), "1 "+activity.selectByMode("分钟", "min"), "2 "+activity.selectByMode("分钟", "min"), "5 "+activity.selectByMode("分钟", "min"), "10 "+activity.selectByMode("分钟", "min"), "15 "+activity.selectByMode("分钟", "min"), "30 "+activity.selectByMode("分钟", "min")},
                new ScreensaverMediaBinder(this), false, listener, refresher);
        saverWaitOption.setDense();
        container.addView(saverWaitOption);
        contentOption = new OptionSelector(activity, "saver-content", activity.selectByMode("屏保内容", "Screensaver content"),
                new String[]{"follow", "clock", "flip-clock", "custom"},
                new String[]{activity.selectByMode("跟随桌面", "Follow desktop"), activity.selectByMode("数字时间", "Digital time"), activity.selectByMode("翻页时钟", "Flip clock"), activity.selectByMode("自定义", "Custom")},
                new SaverSettingsListener(this), false, listener, refresher);
        contentOption.setDense();
        container.addView(contentOption);
        // Each toggle row gets its own FlagToggler, which addRow hands to a ClickDispatcher as the
        // update to run on click.
        flipSecondsRow = addRow(activity.selectByMode("显示秒", "Show seconds"), "saver-flip-seconds", new FlagToggler(2));
        flipSoundRow = addRow(activity.selectByMode("翻页声音", "Flip sound"), "saver-flip-sound", new FlagToggler(3));
        analogRow = addRow(activity.selectByMode("模拟时钟", "Analog clock"), "saver-analog", new FlagToggler(4));
        analogStyleOption = createStyleOption(true, listener);
        container.addView(analogStyleOption);
        digitalLayoutOption = createStyleOption(false, listener);
        container.addView(digitalLayoutOption);
        calendarRow = addRow(activity.selectByMode("日历", "Calendar"), "saver-calendar", new FlagToggler(5));
        lunarRow = addRow(activity.selectByMode("显示农历", "Show lunar date"), "saver-lunar", new FlagToggler(6));
        secondsRow = addRow(activity.selectByMode("显示秒", "Show seconds"), "saver-seconds", new FlagToggler(7));
        mediaRow = createRow(activity.selectByMode("选择屏保素材", "Screensaver media"), "saver-media");
        mediaRow.setArrowIcon("arrow");
        mediaRow.setOnClickListener(new ClickDispatcher2(this, 2));
        // Width -1 is MATCH_PARENT; the 44.72 height is converted with toPixels like the other
        // full-width rows.
        container.addView(mediaRow, new LinearLayout.LayoutParams(-1, activity.toPixels(44.72f)));
        mediaPanel = new MediaLibraryPanel(activity, "screensaver", settings, new ScreensaverMediaBinder(this), refresher);
        mediaPanelView = mediaPanel.container;
        container.addView(mediaPanelView);
        // Clock and weather toggles share one horizontal row: each has width 0 and weight 1, so
        // they split it evenly, and the weather cell gets a 6-unit left margin.
        LinearLayout dualRow = activity.createRow();
        dualRow.setClipToPadding(false);
        dualRow.setPadding(activity.toPixels(9.6f), activity.toPixels(3.2f), activity.toPixels(9.6f), activity.toPixels(9.6f));
        container.addView(dualRow);
        clockRow = createRow(activity.selectByMode("显示时钟", "Show clock"), "saver-clock");
        clockRow.resetStyle();
        clockRow.setOnClickListener(new ClickDispatcher2(this, 3));
        dualRow.addView(clockRow, new LinearLayout.LayoutParams(0, activity.toPixels(42.0f), 1.0f));
        weatherRow = createRow(activity.selectByMode("显示天气", "Show weather"), "saver-weather");
        weatherRow.resetStyle();
        weatherRow.setOnClickListener(new ClickDispatcher2(this, 0));
        LinearLayout.LayoutParams weatherParams = new LinearLayout.LayoutParams(0, activity.toPixels(42.0f), 1.0f);
        weatherParams.leftMargin = activity.toPixels(6.0f);
        dualRow.addView(weatherRow, weatherParams);
        soundRow = createRow(activity.selectByMode("屏保声音", "Screensaver sound"), "saver-sound");
        soundRow.setOnClickListener(new ClickDispatcher2(this, 1));
        container.addView(soundRow, new LinearLayout.LayoutParams(-1, activity.toPixels(44.72f)));
        clockPositionOption = createPositionOption(true, listener);
        container.addView(clockPositionOption);
        weatherPositionOption = createPositionOption(false, listener);
        container.addView(weatherPositionOption);
        refreshVisibility();
    }

    public final SettingsRow createRow(String title, String tag) {
        SettingsRow row = new SettingsRow(activity, title, "");
        row.applyTextSizes();
        row.hideIcon();
        row.setTag(tag);
        row.setId(android.view.View.generateViewId());
        return row;
    }

    /**
     * Builds a row through createRow, wires its click to a ClickDispatcher of kind 12 carrying the
     * given Transformer, and appends it full width.
     */
    public final SettingsRow addRow(String title, String tag, Transformer update) {
        SettingsRow row = createRow(title, tag);
        row.setOnClickListener(new ClickDispatcher(this, update, 12));
        container.addView(row, new LinearLayout.LayoutParams(-1, activity.toPixels(44.72f)));
        return row;
    }

    /**
     * One factory serves both clock selectors: analog uses ANALOG_STYLES with round and square
     * labels, otherwise DIGITAL_LAYOUTS with two layout labels, so each source array must match
     * its two labels in order.
     */
    public final OptionSelector createStyleOption(boolean analog, SaverSettingsListener listener) {
        OptionSelector option = new OptionSelector(activity, analog ? "saver-analog-style" : "saver-digital-layout",
                activity.selectByMode(analog ? "表盘样式" : "数字排版", analog ? "Clock face" : "Digital layout"),
                analog ? ScreensaverClockSettings.ANALOG_STYLES : ScreensaverClockSettings.DIGITAL_LAYOUTS,
                analog ? new String[]{activity.selectByMode("圆形", "Round"), activity.selectByMode("方形", "Square")} : new String[]{activity.selectByMode("标准时间", "Standard time"), activity.selectByMode("大字日期", "Large date")},
                new SettingAccessor(this, analog, 1), false, listener, refresher);
        option.setDense();
        return option;
    }

    /**
     * Clock and weather position selectors share POSITIONS, and the five labels must line up with
     * its entries in order.
     */
    public final OptionSelector createPositionOption(boolean clock, SaverSettingsListener listener) {
        OptionSelector option = new OptionSelector(activity, clock ? "saver-clock-position" : "saver-weather-position",
                activity.selectByMode(clock ? "时钟位置" : "天气位置", clock ? "Clock position" : "Weather position"),
                ScreensaverSettings.POSITIONS,
                new String[]{activity.selectByMode("左上角", "Top left"), activity.selectByMode("右上角", "Top right"), activity.selectByMode("居中", "Center"), activity.selectByMode("左下角", "Bottom left"), activity.selectByMode("右下角", "Bottom right")},
                new SettingAccessor(this, clock, 0), false, listener, refresher);
        option.setDense();
        return option;
    }

    /**
     * Re-reads the current settings when the store has them, then sets each row's visibility (0
     * visible, 8 gone) and toggle state from them, refreshes every selector and runs the
     * refresher. It returns early before buildViews has run or while no config has been loaded.
     */
    public final void refreshVisibility() {
        if (this.config == null || this.mediaRow == null) {
            return;
        }
        ScreensaverSettings latest = configStore.currentSettings();
        if (latest != null) config = latest;
        // The media row shows only for custom content; its library panel also needs changed to be
        // set.
        boolean custom = "custom".equals(this.config.mode);
        mediaRow.setVisibility(custom ? 0 : 8);
        mediaRow.setArrowIcon(changed ? "settings-up" : "arrow");
        mediaPanelView.setVisibility(custom && changed ? 0 : 8);
        // The clock toggle is hidden whenever a clock face is used, but its state is still
        // updated.
        clockRow.setVisibility(this.config.usesClockFace() ? 8 : 0);
        clockRow.updateState(this.config.showTime);
        weatherRow.updateState(this.config.showWeather);
        boolean clockMode = this.config.isClockMode();
        analogRow.setVisibility(clockMode ? 0 : 8);
        analogRow.updateState(this.config.clockOptions.showAnalogClock);
        analogStyleOption.setVisibility(this.config.showsAnalogClock() ? 0 : 8);
        digitalLayoutOption.setVisibility(clockMode && !this.config.clockOptions.showAnalogClock ? 0 : 8);
        calendarRow.setVisibility(clockMode ? 0 : 8);
        calendarRow.updateState(this.config.clockOptions.showCalendar);
        // Lunar date is offered only in clock mode when a calendar or a date is shown; for
        // example, clock mode with the calendar off but showsDate true still shows it.
        lunarRow.setVisibility(this.config.isClockMode() && (this.config.clockOptions.showCalendar || this.config.showsDate()) ? 0 : 8);
        lunarRow.updateState(this.config.clockOptions.showLunarDate);
        secondsRow.setVisibility(clockMode && !this.config.showsDate() ? 0 : 8);
        secondsRow.updateState(this.config.clockOptions.showSeconds);
        // The sound toggle appears only when the config is displayable against the current media
        // catalog.
        soundRow.setVisibility(this.config.isDisplayable(this.mediaRegistry.copyCatalog()) ? 0 : 8);
        soundRow.updateState(this.config.sound);
        flipSecondsRow.setVisibility(this.config.isFlipClockMode() ? 0 : 8);
        flipSecondsRow.updateState(this.config.flipShowSeconds);
        flipSoundRow.setVisibility(this.config.isFlipClockMode() ? 0 : 8);
        flipSoundRow.updateState(this.config.flipSound);
        // Focus is sampled before the visibility changes below, because hiding the clock position
        // selector takes focus away from it.
        boolean keepFilterFocus = clockPositionOption.hasFocus();
        // Entering flip-clock mode while the clock position selector is still visible resets it
        // with applyValue(false) and drops the preview's clock position override.
        if (config.isFlipClockMode() && clockPositionOption.getVisibility() == 0) {
            clockPositionOption.applyValue(false);
            clockFilter = "";
        }
        // Clock position applies only outside flip-clock mode, when no date is shown, and when
        // either the time or a clock face is shown.
        clockPositionOption.setVisibility(!config.isFlipClockMode() && !config.showsDate() && (config.showTime || config.usesClockFace()) ? 0 : 8);
        weatherPositionOption.setVisibility(config.showWeather ? 0 : 8);
        // A pending selection takes precedence over the saved media id; an id missing from the
        // catalog shows the unavailable label.
        ThemeInfo current = mediaRegistry.copyCatalog().findEntry(selectedMedia.isEmpty() ? config.mediaId : selectedMedia);
        mediaRow.setValueText(current == null ? activity.selectByMode("素材不可用", "Unavailable") : current.getDisplayName(activity.isPrimaryPage()));
        saverWaitOption.refreshFromSource();
        contentOption.refreshFromSource();
        clockPositionOption.refreshFromSource();
        weatherPositionOption.refreshFromSource();
        analogStyleOption.refreshFromSource();
        digitalLayoutOption.refreshFromSource();
        refresher.run();
        // If the clock position selector had focus and flip-clock mode hid it, focus moves to the
        // flip seconds row.
        if (keepFilterFocus && config.isFlipClockMode()) flipSecondsRow.requestFocus();
    }

    /**
     * Rebuilds the media library only after a selection has been made.
     */
    public final void refreshPanel() {
        if (mediaPanel != null && changed) mediaPanel.rebuild();
    }

    /**
     * Reads, transforms and saves under the configStore lock, so edits made through this method do
     * not interleave, and config is replaced only after the save succeeds. On an IOException the
     * message is recorded, views and preview are refreshed from the stored state, and the
     * exception is rethrown.
     */
    public final void applyConfig(Transformer update) throws IOException {
        try {
            synchronized (configStore) {
                ScreensaverSettings updated = update.transform(configStore.currentSettings());
                configStore.saveSettings(updated);
                config = updated;
            }
            loadError = "";
        } catch (IOException e) {
            loadError = e.getMessage();
            refreshVisibility();
            updatePreview();
            throw e;
        }
    }

    /**
     * Because applyConfig rethrows, the override is cleared and the views refreshed only after a
     * successful save.
     */
    public final void applyEdit(Transformer update) throws IOException {
        applyConfig(update);
        overrideKey = "";
        refreshVisibility();
        updatePreview();
    }

    /**
     * Rejects ids missing from the registry's catalog. With autoSwitch the id is saved at once
     * through applyConfig with ChildRecordAction kind 11 and the pending choice is cleared;
     * otherwise the id stays only as a pending preview choice.
     */
    public final void selectMedia(String id, boolean autoSwitch) throws IOException {
        if (mediaRegistry.copyCatalog().findEntry(id) == null) throw new IOException("素材不可用");
        if (autoSwitch) {
            applyConfig(new ChildRecordAction(id, 11));
            selectedMedia = "";
        } else {
            selectedMedia = id;
        }
        changed = true;
        // The library type follows the item as found in the panel's own catalog; an item that is
        // not found, or is not a video, counts as image.
        ThemeInfo item = mediaPanel.libraryManager.copyCatalog().findEntry(id);
        mediaPanel.libraryType = item != null && item.isVideo() ? "video" : "image";
        refreshPanel();
        refreshVisibility();
        updatePreview();
        mediaPanel.postCardTask(id);
    }

    /**
     * Builds the preview from config by layering each non-empty override in turn: mode, clock
     * position, weather position, analog style, then digital layout. Nothing is shown unless the
     * host is active and has a preview frame.
     */
    public final void updatePreview() {
        if (config == null) return;
        ScreensaverSettings preview = overrideKey.isEmpty() ? config : config.withMode(overrideKey);
        if (!clockFilter.isEmpty()) preview = preview.withTimePosition(clockFilter);
        if (!positionFilter.isEmpty()) preview = preview.withWeatherPosition(positionFilter);
        if (!styleFilter.isEmpty()) {
            ScreensaverClockSettings source = preview.clockOptions;
            preview = preview.withClockOptions(new ScreensaverClockSettings(source.showAnalogClock, source.showCalendar, source.showSeconds, source.showLunarDate, styleFilter, source.digitalLayout));
        }
        if (!layoutFilter.isEmpty()) {
            ScreensaverClockSettings source = preview.clockOptions;
            preview = preview.withClockOptions(new ScreensaverClockSettings(source.showAnalogClock, source.showCalendar, source.showSeconds, source.showLunarDate, source.analogStyle, layoutFilter));
        }
        String media = selectedMedia;
        DesktopSettings controller = host.target;
        AppManagementActivity owner = controller.activity;
        if (controller.active && controller.previewFrame != null) {
            WeatherSettingsSheet overlay = controller.displaySettings;
            // Weather also counts as shown in follow mode when the desktop catalog has weather on;
            // the overlay resyncs its location only when this flag changes.
            boolean showWeather = preview.showWeather
                    || ("follow".equals(preview.mode) && WallpaperStore.getInstance(owner).copyCatalog().weather);
            if (overlay.pickerOpen != showWeather) {
                overlay.pickerOpen = showWeather;
                overlay.syncLocation();
            }
            View focused = owner.getCurrentFocus();
            // While the content pane has focus, only preview when the focus lies inside this panel.
            if (controller.settingsScroll.hasFocus()) {
                ScreensaverPanel panel = controller.screensaverSettings;
                while (true) {
                    if (focused == null) return;
                    if (focused == panel.container) break;
                    // Walks up parent views; reaching null or a non-View parent returns early,
                    // after the weather overlay step has already run.
                    focused = focused.getParent() instanceof View ? (View) focused.getParent() : null;
                }
            }
            // The preview view is created once, starts hidden, and is added full width with
            // wrap-content height (-2).
            if (controller.wallpaperPreview == null) {
                WeatherView created = new WeatherView(owner, new SettingsRouter(controller), new HomeTask(controller, 4));
                controller.wallpaperPreview = created;
                created.frameState.listener = new HomeTask(controller, 10);
                created.setVisibility(8);
                controller.previewFrame.addView(controller.wallpaperPreview, new FrameLayout.LayoutParams(-1, -2));
            }
            // The desktop preview is stopped and hidden so that only the screensaver preview shows
            // in the frame.
            HomePreview player = controller.desktopPreview;
            if (player != null) {
                player.stopPreview();
                controller.desktopPreview.setVisibility(8);
            }
            controller.previewLabel.setText(controller.localize("屏保预览", "Screensaver preview"));
            controller.wallpaperPreview.setVisibility(0);
            WeatherView saver = controller.wallpaperPreview;
            saver.config = preview;
            // A null media id is passed on as an empty string.
            saver.customPath = media == null ? "" : media;
            // The info bar and the next tick use one timestamp so they cannot disagree across a minute
            // boundary.
            long now = System.currentTimeMillis();
            saver.updateInfo(now);
            saver.scheduleTick(now);
            saver.refresh();
            controller.updateStatus();
            controller.attachPreview();
        }
    }

}
