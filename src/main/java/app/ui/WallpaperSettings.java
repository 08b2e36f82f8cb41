/*
 * Builds and runs the wallpaper part of a settings screen. The constructor adds a mode selector,
 * rows, a weather preview, a daily-source selector, a media library panel, interval controls and a
 * sound row to the given container, then calls refreshView. The user's uncommitted choices live in
 * fields (selectedMode, selectedId, dayMode, customIntervalText) that loadSettings seeds from the
 * store's catalog. refreshView shows or hides views for the chosen mode, and updatePreview pushes
 * the pending choice into the host's desktop preview. apply commits the choices: daily mode goes
 * through the loader with a callback, and the other modes write to the store at once and reload. A
 * sheet dialog shows details of the current daily image.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.CallbackAdapter;
import app.components.ComponentManager;
import app.io.CancelCheck;

import home.quiet.tv.AppManagementActivity;

import java.io.IOException;
import java.util.Locale;

/**
 * Holds both the widgets and the pending state. Each method reads the catalog through
 * store.copyCatalog when it runs, and no catalog is kept in a field.
 */
public final class WallpaperSettings {
    public final AppManagementActivity activity;
    public final WallpaperStore store;
    public final MediaLibraryPanel backgroundView;
    public final LinearLayout container;
    public final SettingsRouter host;
    public final HomeTask onChanged;
    public final DailyWallpaperController loader;

    public final OptionSelector modeSelector;
    public final SettingsRow weatherRow;
    public final SettingsRow pickerRow;
    public final OptionSelector intervalSelector;
    public final LinearLayout customIntervalRow;
    public final EditText customIntervalInput;
    public final TextView rotationHint;
    public final SettingsRow soundRow;
    public final LinearLayout weatherPreview;
    public final TextView cityLabel;
    public final TextView weatherLabel;
    public final SettingsRow dayNightRow;
    public final SettingsRow cityRow;
    public final SettingsRow sourceRow;
    public final TextView weatherNote;
    public final OptionSelector dailySourceSelector;
    public final SettingsRow detailsRow;
    public final SettingsRow movieInfoRow;
    public SheetDialog detailsDialog;
    public AlphaFadeView refreshButton;
    public TextView detailTitle;
    public TextView detailSubtitle;
    public TextView detailName;
    public TextView detailOverview;
    public TextView disclaimerText;
    public LinearLayout detailContainer;
    public ImageView tmdbLogo;
    /**
     * Pending mode. modeOf can only produce "fixed", "rotation", "daily" or "weather". The value
     * is empty only until loadSettings runs in the constructor.
     */
    public String selectedMode = "";
    /**
     * Pending wallpaper id. refreshView replaces it with catalog.current when the catalog no
     * longer has an entry with this id.
     */
    public String selectedId = "";
    public boolean dayMode = true;
    /**
     * While false, refreshView calls loadSettings again before drawing. loadSettings itself resets
     * it to false.
     */
    public boolean initialized;
    /**
     * Raw text typed into the custom interval field. When it is non-empty, intervalMinutes parses
     * it instead of reading the catalog, and text that fails to parse counts as 0, which apply
     * then rejects.
     */
    public String customIntervalText = "";
    /**
     * When set, refreshView keeps the custom-minutes row visible even if the current minutes match
     * a preset option.
     */
    public boolean intervalEdited;
    /** Set when an edit in the section has not been applied yet. */
    public boolean settingsChanged;
    /**
     * When set, refreshView returns at once and no view is updated.
     */
    public boolean locked;
    /**
     * True while a daily apply is in flight. apply ignores every call while it is set, and
     * refreshView disables the sound row.
     */
    public boolean saving;
    /**
     * Each daily apply takes the next value of this counter and passes it to the loader callback
     * as its request id.
     */
    public int saveCounter;
    /**
     * When non-empty, updatePreview uses this mode in place of selectedMode.
     */
    public String previewMode = "";
    /**
     * Shown through the host's status text in updatePreview. loadSettings and the start of a daily
     * apply clear it.
     */
    public String errorMessage = "";
    /**
     * Set by applyMedia. refreshView shows the media library panel only when this is true and the
     * mode is fixed or rotation. It also switches the picker row's arrow icon.
     */
    public boolean mediaApplied;
    public boolean pendingUpdate;
    public final PageActionRunnable onWeatherClick = new PageActionRunnable(this, 0);
    public final PageActionRunnable onDetailsClick = new PageActionRunnable(this, 6);
    public final StateUpdater refreshTask = new StateUpdater(0, this);
    /** Redraws the rows and the preview after a daily fetch starts or ends. */
    public final Runnable pendingRefresh = () -> { refreshView(); updatePreview(); };
    /** Added to the store's fetch listeners; they run under the store lock on any thread. */
    public final Runnable fetchListener = () -> WallpaperSettings.this.container.post(pendingRefresh);

    public WallpaperSettings(AppManagementActivity activity, LinearLayout container, MediaImportDialog pickerDialog,
                    WeatherSettingsSheet displaySettings, SettingsRouter host, HomeTask onChanged) {
        this.activity = activity;
        this.container = container;
        this.host = host;
        this.onChanged = onChanged;
        // One store is shared through getInstance. The loader and the library panel both work
        // against it.
        store = WallpaperStore.getInstance(activity);
        loader = new DailyWallpaperController(activity, store, activity.useChineseText, new TaskDispatcher(this, activity, 18)
        );
        backgroundView = new MediaLibraryPanel(activity, "wallpaper", pickerDialog, new CatalogStore(this, activity), onChanged);
        loadSettings();

        // Weather mode is offered only when OpenGL ES 3 is supported. modeOf makes the same check,
        // so a catalog flagged for weather reads as another mode on a device without it.
        boolean showWeather = QuietTvUtils.supportsOpenGlEs3(activity);
        // Values and display names are parallel arrays, so index i of modeValues is labelled by
        // index i of modeNames.
        String[] modeValues = showWeather
                ? new String[] {"fixed", "rotation", "daily", "weather"}
                                : new String[] {"fixed", "rotation", "daily"};
        String[] modeNames = showWeather
                ? new String[] {qt("\u56fa\u5b9a\u4e00\u5f20", "Fixed wallpaper"), qt("\u81ea\u52a8\u8f6e\u6362", "Automatic rotation"),
                        qt("\u6bcf\u65e5\u66f4\u65b0", "Daily update"), qt("\u968f\u5929\u6c14\u53d8\u5316", "Follow weather")}
                                : new String[] {qt("\u56fa\u5b9a\u4e00\u5f20", "Fixed wallpaper"),
                                        qt("\u81ea\u52a8\u8f6e\u6362", "Automatic rotation"),
                                        qt("\u6bcf\u65e5\u66f4\u65b0", "Daily update")};
        modeSelector = new OptionSelector(activity, "wall-mode", qt("\u5207\u6362\u65b9\u5f0f", "Switching mode"),
                modeValues,
                modeNames, new WallpaperSourceListener(this, 0), false, new CustomThemeSetting(this),
                onChanged);
        modeSelector.setDense();
        modeSelector.presenter = new CancelCheck(24, this);
        container.addView(modeSelector);

        // The weather, picker, day-night, city and source rows are all built here. refreshView
        // decides which of them are visible for the selected mode.
        weatherRow = createRow(qt("\u52a8\u6001\u5929\u6c14\u58c1\u7eb8", "Dynamic weather wallpaper"),
                "wall-weather-component", new PageActionRunnable(this, 2));
        weatherRow.setArrowIcon("arrow");
        refreshTask.onChanged();

        pickerRow = createRow(qt("\u9009\u62e9\u58c1\u7eb8", "Choose wallpaper"), "wall-picker", new PageActionRunnable(this,
                3
        ));
        pickerRow.setArrowIcon("arrow");

        // A horizontal strip with an icon and a two-line text column. refreshView fills cityLabel
        // and weatherLabel, and shows the strip only in weather mode.
        weatherPreview = activity.createRow();
        weatherPreview.setGravity(Gravity.CENTER_VERTICAL);
        weatherPreview.setPadding(activity.toPixels(13.44F), activity.toPixels(10.56F), activity.toPixels(13.44F),
                activity.toPixels(10.56F));
        ImageView weatherIcon = new ImageView(activity);
        weatherIcon.setImageDrawable(new VectorIcon("cloud-sun"));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(activity.toPixels(18.0F),
                activity.toPixels(18.0F));
        iconParams.rightMargin = activity.toPixels(9.6F);
        weatherPreview.addView(weatherIcon, iconParams);
        LinearLayout textBox = activity.createColumn();
        cityLabel = activity.createTextView("", 14);
        QuickControlsPanel.applyBaseTextStyle(cityLabel, 19.2F, 26.88F, activity.uiScale, -1);
        QuickControlsPanel.applyTypeface(cityLabel, 500);
        textBox.addView(cityLabel);
        weatherLabel = activity.createDimmedText("", 10);
        QuickControlsPanel.applyBaseTextStyle(weatherLabel, 13.056F, 20.8896F, activity.uiScale, -1275068417);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(-1,
                -2);
        descParams.topMargin = activity.toPixels(2.4F);
        textBox.addView(weatherLabel, descParams);
        // Width 0 with weight 1 lets the text column take whatever width the icon leaves.
        weatherPreview.addView(textBox,
                new LinearLayout.LayoutParams(0, -2, 1.0F));
        container.addView(weatherPreview);
        dayNightRow = createRow(qt("\u968f\u663c\u591c\u53d8\u5316", "Follow day and night"), "wall-day-night", new PageActionRunnable(this,
                4));
        cityRow = createRow(qt("\u5929\u6c14\u4f4d\u7f6e", "Weather location"), "wall-weather-city",
                new StateUpdateRunnable(displaySettings, 0));
        cityRow.setArrowIcon("arrow");
        sourceRow = createRow(qt("\u6765\u6e90\u4e0e\u670d\u52a1", "Sources and services"),
                "wall-weather-source", new StateUpdateRunnable(displaySettings, 1));
        sourceRow.setArrowIcon("arrow");
        // refreshView shows this note only when the device lacks OpenGL ES 3, which is the same
        // test that removes weather from the mode list.
        weatherNote = createNote(qt("\u6b64\u8bbe\u5907\u4e0d\u652f\u6301\u5929\u6c14\u52a8\u6001\u6548\u679c\uff0c\u4fdd\u7559\u9759\u6001\u80cc\u666f",
                "Weather effects are unavailable on this device. Static backgrounds remain available."));
        container.addView(weatherNote);

        // The source keys are stored values. refreshView compares one of them against
        // "movie-daily" to decide whether the movie-info row is shown.
        dailySourceSelector = new OptionSelector(activity, "wall-daily-source", qt(
        "\u56fe\u7247\u6765\u6e90", "Image source"),
                new String[] {
                        "bing-cn",
                        "spotlight-cn",
                        "movie-daily"
                },
                new String[] {
                        qt("\u5fc5\u5e94", "Bing"), qt("\u5fae\u8f6f\u58c1\u7eb8", "Microsoft wallpapers"),
                        qt("\u6bcf\u65e5\u7535\u5f71", "Daily movie")
                }, new WallpaperSourceListener(this, 1), false,
                new SelectorRule(26), onChanged);
        dailySourceSelector.useStateColors = true;
        // useStateColors is set after construction, so a selector that has already built its items
        // is rebuilt for the flag to take effect on them.
        if (dailySourceSelector.laidOut) {
            dailySourceSelector.rebuild();
        }
        dailySourceSelector.setDense();
        dailySourceSelector.presenter = new CancelCheck(24, this);
        container.addView(dailySourceSelector);
        detailsRow = createRow(qt("\u5f53\u524d\u56fe\u7247\u8be6\u60c5", "Current image details"),
                "wall-daily-details", new PageActionRunnable(this, 5));
        detailsRow.setArrowIcon("arrow");
        movieInfoRow = createRow(qt("\u663e\u793a\u5f71\u7247\u4fe1\u606f", "Show movie information"),
                "wall-movie-info", new PageActionRunnable(this, 7));
                // These navigation rows are raised from createRow's 42 to 44.72 scaled units. The
                // other rows keep the default height.
                SettingsRow[] navRows = new SettingsRow[] {
                        pickerRow,
                        cityRow,
                        sourceRow,
                        detailsRow
                };
                for (int i = 0; i < navRows.length; i++) {
                    navRows[i].getLayoutParams().height = activity.toPixels(44.72F);
                }

        // The library panel sits between the daily rows and the interval controls. It is visible
        // only in fixed or rotation mode after media has been applied.
        container.addView(backgroundView.container);
        // Values are minutes, plus the "custom" option. isPresetInterval must list the same six
        // numbers, or the custom row will show for a preset.
        intervalSelector = new OptionSelector(this.activity, "wall-interval", qt("\u8f6e\u6362\u95f4\u9694",
        "Rotation interval"),
                new String[] {
                        "1",
                        "5",
                        "10",
                        "15",
                        "30",
                        "60",
                        "custom"
                },
                new String[] {
                        "1 " + qt("\u5206\u949f", "min"),
                        "5 " + qt("\u5206\u949f", "min"),
                        "10 " + qt("\u5206\u949f", "min"),
                        "15 " + qt("\u5206\u949f", "min"),
                        "30 " + qt("\u5206\u949f",
                                "min"),
                        "60 " + qt("\u5206\u949f", "min"), qt("\u81ea\u5b9a\u4e49", "Custom")
                }, new CustomThemeSetting(this), false,
                new SelectorRule(27), this.onChanged);
        intervalSelector.setDense();
        intervalSelector.presenter = new CancelCheck(24, this);
        container.addView(intervalSelector);

        customIntervalRow = activity.createRow();
        customIntervalRow.setGravity(Gravity.CENTER_VERTICAL);
        customIntervalRow.setPadding(activity.toPixels(9.6F), 0, activity.toPixels(9.6F), activity.toPixels(4.6F));
        TextView customLabel = activity.createTextView(qt("\u81ea\u5b9a\u4e49\u5206\u949f", "Custom minutes"), 13);
        customLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 12.48F);
                customIntervalRow.addView(customLabel, new LinearLayout.LayoutParams(0, -1, 1.0F));
        customIntervalInput = activity.createInputField("", "");
        customIntervalInput.setContentDescription(qt("\u58c1\u7eb8\u8f6e\u6362\u95f4\u9694", "Wallpaper rotation interval"));
        customIntervalInput.setTag("wall-custom-interval");
        // Digits only and at most four characters, so the field can hold up to 9999. apply then
        // enforces the 1–1440 range.
        customIntervalInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        customIntervalInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        customIntervalRow.addView(customIntervalInput, new LinearLayout.LayoutParams(activity.toPixels(64.0F),
                activity.toPixels(32.0F)));
                TextView suffix = activity.createDimmedText(qt("\u5206\u949f", "min"), 11);
                suffix.setPadding(activity.toPixels(5.0F), 0, 0, 0);
                customIntervalRow.addView(suffix);
        container.addView(customIntervalRow,
                new LinearLayout.LayoutParams(-1, activity.toPixels(46.6F)));
                // The text watcher, done action, key and focus handlers are the route by which
                // typed minutes reach the section's state.
                customIntervalInput.addTextChangedListener(new TextChangeWatcher(1, this));
        customIntervalInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                customIntervalInput.setOnEditorActionListener(new EditorActionHandler(0, this));
        customIntervalInput.setOnKeyListener(new KeyHandler(2, this));
        customIntervalInput.setOnFocusChangeListener(new FocusChangeListener(3, this));

        rotationHint = createNote("");
        container.addView(rotationHint);
        soundRow = createRow(qt("\u80cc\u666f\u58f0\u97f3", "Background sound"), "wall-sound", new PageActionRunnable(this, 1));
        // Runs last so that every view refreshView touches has been assigned.
        refreshView();
    }

    /**
     * Maps an id to a static image the catalog can show. A video id becomes
     * catalog.staticBeforeVideo. If the result is "daily", it becomes the local daily image or the
     * catalog's default. An id the catalog does not know becomes "default". For example, video
     * "v1" with staticBeforeVideo "daily" resolves to the local daily id, and to "default" if even
     * that is missing. updatePreview uses this for weather mode.
     */
    public static String resolveWallpaperId(WallpaperCatalog catalog, String id) {
        ThemeInfo selected = catalog.findEntry(id);
        String resolved = id;
        if (selected != null && selected.isVideo()) {
            resolved = catalog.staticBeforeVideo;
        }
        if ("daily".equals(resolved)) {
            resolved = catalog.getDailyLocalOrDefault();
        }
        if (catalog.findEntry(resolved) == null) {
            resolved = "default";
        }
        return resolved;
    }

    /**
     * Priority is weather, then daily, then rotation, then fixed. A catalog that has the weather
     * flag and a daily current image on a device with OpenGL ES 3 therefore reads as "weather".
     */
    public final String modeOf(WallpaperCatalog catalog) {
        if (catalog.weather && QuietTvUtils.supportsOpenGlEs3(activity)) return "weather";
        if ("daily".equals(catalog.current)) return "daily";
        return catalog.rotating ? "rotation" : "fixed";
    }

    /**
     * Commits the pending choice. A repeated call while a daily save is running does nothing.
     */
    public final void apply() {
        if (saving) return;
        // Rotation needs 1–1440 minutes. For example, custom text "0" or "2000" sets the error and
        // returns before anything is written. An empty custom field uses the catalog's stored
        // minutes.
        if (selectedMode.equals("rotation")) {
            int minutes = intervalMinutes();
            if (minutes < 1 || minutes > 1440) {
                setError(qt("\u8bf7\u8f93\u5165 1\u20131440 \u7684\u6574\u6570\u5206\u949f", "Enter an integer from 1 to 1440 minutes")); return;
            }
        }
        // Daily mode does not write the store here. It marks saving, clears the old error,
        // refreshes the preview so the cleared error shows, and hands the source read from the
        // catalog to the loader with the new request id.
        if (selectedMode.equals("daily")) {
            String source = DesktopBackupManager.wallpaperSource(store.copyCatalog());
            saving = true; int requestId = ++saveCounter; errorMessage = "";
            updatePreview();
            loader.requestLoad(source, true, false, new CallbackAdapter(requestId, 3, this)
            ); return;
        }
        try {
            // Focus is captured before the store changes because refreshView may hide the focused
            // view, for example the custom-minutes row once the value becomes a preset.
            View focus = activity.getCurrentFocus();
            // Writes interval, mode, id and day-night together. An IOException skips every step
            // below and reaches setError.
            store.applyMode(intervalMinutes(), selectedMode, selectedId, dayMode);
            // In fixed mode, saves the bitmap already shown in the library card for the chosen
            // image under the cache key for this screen size.
            persistCurrentArt();
            activity.loadBackdrop();
            // loadSettings reloads the pending fields from the store that was just written and
            // clears customIntervalText, so hasChanges returns false right after a successful
            // apply.
            loadSettings(); refreshView(); updatePreview();
            Toaster.showSuccess(activity, qt("\u58c1\u7eb8\u8bbe\u7f6e\u5df2\u4fdd\u5b58", "Wallpaper settings saved"));
            // When refresh has hidden the focused view, a task is posted on the interval selector
            // (if the lost view was the custom field) or on the mode selector, carrying that
            // selector's saved value.
            if (focus != null && !focus.isShown()) {
                if (focus == customIntervalInput) intervalSelector.post(new MediaTask2(intervalSelector, intervalSelector.savedValue, 0));
                else modeSelector.post(new MediaTask2(modeSelector, modeSelector.savedValue, 0));
            }
        } catch (IOException error) { setError(error.getMessage()); }
    }

    /**
     * Custom text wins. For example, "0012" gives 12, and text that does not parse gives 0.
     * Without custom text, the result is the catalog's video or image rotation minutes, chosen by
     * whether the selected entry is a video.
     */
    public final int intervalMinutes() {
        if (!customIntervalText.isEmpty()) {
            try { return Integer.parseInt(customIntervalText); }
            catch (NumberFormatException ignored) { return 0; }
        }
        WallpaperCatalog catalog = store.copyCatalog();
        return isVideoSelected() ? catalog.videoRotationMinutes : catalog.imageRotationMinutes;
    }

    /**
     * Does nothing until showDetailsDialog has built the views. It fills them from the daily image
     * stored for the current daily source. Movie metadata, when present, switches on the logo,
     * rating line, plot paragraphs and disclaimer.
     */
    public final void updateDetails() {
        if (detailsDialog == null || detailTitle == null) return;
        WallpaperCatalog catalog = store.copyCatalog();
        WallpaperEntry entry = catalog.dailyImages.get(catalog.dailySource); CinemaFeed movieMeta = entry == null ? null : entry.movie;
        detailTitle.setText(loader.statusText(catalog.dailySource, false));
        tmdbLogo.setVisibility(movieMeta == null ? View.GONE : View.VISIBLE);
        detailSubtitle.setText(WallpaperCatalog.sourceTitle(catalog.dailySource, activity.useChineseText)
        );
        LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) detailSubtitle.getLayoutParams();
        labelParams.leftMargin = movieMeta == null ? 0 : activity.toPixels(10.0F); detailSubtitle.setLayoutParams(labelParams);
        detailName.setText(entry == null ? "" : entry.title);
        detailName.setVisibility(entry == null ? View.GONE : View.VISIBLE);
        if (movieMeta != null) {
            // Locale.US fixes the decimal point, so a rating of 7.46 always prints as "7.5".
            String ratingText = String.format(Locale.US, "%.1f", movieMeta.rating);
            SpannableString meta = new SpannableString(movieMeta.year + "  TMDB " + ratingText + "  " + movieMeta.voteCount + qt(" \u4eba\u8bc4\u5206", " ratings"));
            // Finds where the rating sits so only that part is bold and white. For year 2019 and
            // rating 7.5, the text begins "2019  TMDB 7.5", and the span covers indices 11 to 14.
            int start = meta.toString().indexOf(ratingText);
            meta.setSpan(new StyleSpan(Typeface.BOLD), start, start + ratingText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            meta.setSpan(new ForegroundColorSpan(-1), start, start + ratingText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            detailOverview.setText(meta);
        } else detailOverview.setText(entry == null ? "" : entry.copyright);
        // Hidden when empty, so a missing entry leaves no blank line.
        detailOverview.setVisibility(detailOverview.length() == 0 ? View.GONE : View.VISIBLE);
        detailContainer.removeAllViews();
        if (movieMeta != null) {
            String text = movieMeta.overview;
            // Only a text of at least 240 characters with no newline is split. The target per
            // paragraph is the length divided by 3, rounded up. For example, 300 characters gives
            // (300 + 2) / 3 = 100. The split keeps each full-width full stop, exclamation or
            // question mark with its sentence. A break goes in before a sentence once 100 or more
            // characters have built up, with at most two breaks. A text with none of those marks
            // stays one paragraph.
            if (text.length() >= 240 && !text.contains("\n")) {
                StringBuilder split = new StringBuilder();
                int target = (text.length() + 2) / 3, total = 0, breaks = 0;
                // Break a long single-block overview into at most three paragraphs at sentence ends.
                for (String sentence : text.split("(?<=[\u3002\uff01\uff1f])")) {
                    if (total >= target && breaks < 2) {
                        split.append("\n\n"); total = 0; breaks++;
                    }
                    split.append(sentence); total += sentence.length();
                }
                text = split.toString();
            }
            // Each blank-line-separated paragraph gets its own view. Only the first has no top
            // margin, because the margin is chosen from the container's child count.
            String[] paragraphs = text.split("\n\n");
            for (String paragraph : paragraphs) {
                TextView body = activity.createTextView(paragraph, 14);
                body.setGravity(Gravity.START | Gravity.TOP);
                body.setLineSpacing(activity.toPixels(4.0F), 1.0F);
                // setFallbackLineSpacing exists only from API 28, hence the version check.
                if (Build.VERSION.SDK_INT >= 28) body.setFallbackLineSpacing(false);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                p.topMargin = detailContainer.getChildCount() == 0 ? 0 : activity.toPixels(8.0F);
                detailContainer.addView(body, p);
            }
        }
        detailContainer.setVisibility(movieMeta == null ? View.GONE : View.VISIBLE);
        disclaimerText.setVisibility(movieMeta == null ? View.GONE : View.VISIBLE);
        // Refreshing is disabled while the store reports a pending source, meaning a daily fetch
        // is under way.
        refreshButton.setEnabled(store.getPendingSource().isEmpty());
    }

    /**
     * Converts the top margin with toPixels and appends the view to the dialog content, so the
     * order of calls is the order on screen.
     */
    public final void addDetailRow(TextView view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = activity.toPixels(topDp); detailsDialog.contentLayout.addView(view, params);
    }

    /**
     * Builds the details sheet once. While detailsDialog is non-null, a second call does nothing.
     */
    public final void showDetailsDialog() {
        if (detailsDialog != null) {
            return;
        }
        AppManagementActivity activity = this.activity;
        detailsDialog = new SheetDialog(activity, qt("\u5f53\u524d\u56fe\u7247\u8be6\u60c5", "Current image details"),
                null);
        AlphaFadeView close = detailsDialog.addCloseButton(qt("\u5173\u95ed", "Close"),
                new DialogDismissTask2(detailsDialog.dialog, 1));
        detailsDialog.applyWrapLayout(792.0F,
                480.0F);
        detailsDialog.root.setPadding(activity.toPixels(32.0F), activity.toPixels(18.0F), activity.toPixels(32.0F),
                activity.toPixels(18.0F));
        ((ViewGroup) detailsDialog.root.getParent()).getChildAt(0).setBackgroundColor(-1291845632);
                ((ViewGroup) detailsDialog.root.getParent()).getChildAt(0).setFocusable(false);
                LinearLayout header = (LinearLayout) detailsDialog.titleView.getParent();
                header.setGravity(Gravity.CENTER_VERTICAL); header.getLayoutParams().height = activity.toPixels(32.0F);
                detailsDialog.root.getChildAt(1).getLayoutParams().height = activity.toPixels(8.0F);
                detailsDialog.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 24.0F);
                detailsDialog.titleView.getLayoutParams().height = -1;
                close.getLayoutParams().width = activity.toPixels(56.0F);
                close.getLayoutParams().height = activity.toPixels(30.0F);
                close.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 14.0F);
                LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) detailsDialog.scrollView.getLayoutParams();
                scrollParams.setMargins(0, 0, 0, 0); detailsDialog.scrollView.setPadding(0, 0, 0, 0);
                // Header row with the logo and the source subtitle. updateDetails hides the logo
                // and drops the subtitle's left margin when there is no movie.
                LinearLayout row = activity.createRow();
                row.setGravity(Gravity.CENTER_VERTICAL);
                detailsDialog.contentLayout.addView(row, new LinearLayout.LayoutParams(-1,
                activity.toPixels(20.0F)));
                tmdbLogo = new ImageView(activity);
                tmdbLogo.setImageDrawable(new IconDrawable2(1));
                tmdbLogo.setContentDescription("TMDB");
                row.addView(tmdbLogo, new LinearLayout.LayoutParams(activity.toPixels(77.0F),
                activity.toPixels(17.0F)));
                detailSubtitle = activity.createDimmedText("", 14);
                row.addView(detailSubtitle, new LinearLayout.LayoutParams(-2, -1));
                detailName = activity.createTextView("", 26);
                detailName.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                detailName.setMinHeight(activity.toPixels(34.0F)); addDetailRow(detailName, 10);
                detailOverview = activity.createDimmedText("", 16); detailOverview.setMinHeight(activity.toPixels(22.0F));
                addDetailRow(detailOverview, 6); detailContainer = activity.createColumn();
                LinearLayout.LayoutParams plotParams = new LinearLayout.LayoutParams(-1, -2); plotParams.topMargin = activity.toPixels(12.0F); detailsDialog.contentLayout.addView(detailContainer, plotParams);
        disclaimerText = activity.createDimmedText("This product uses the TMDB API but is not endorsed or certified by TMDB.", 12);
        disclaimerText.setGravity(Gravity.START); addDetailRow(disclaimerText, 12);
        detailsDialog.buttonBar.getLayoutParams().height = activity.toPixels(42.0F);
        // detailTitle takes the bar's spare width, holds up to two lines and ends in an ellipsis,
        // leaving the refresh button its fixed minimum width.
        LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) detailsDialog.buttonBar.getLayoutParams(); barParams.topMargin = activity.toPixels(12.0F); detailTitle = activity.createDimmedText("", 14); detailTitle.setMaxLines(2);
        detailTitle.setEllipsize(TextUtils.TruncateAt.END); detailsDialog.buttonBar.addView(detailTitle, new LinearLayout.LayoutParams(0, -1, 1.0F));
                refreshButton = detailsDialog.addButtonToBar(qt("\u5237\u65b0\u58c1\u7eb8", "Refresh wallpaper"), new TaskDispatcher(this, detailsDialog, 19)
        );
        refreshButton.setMinWidth(activity.toPixels(114.0F));
        refreshButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 16.0F);
        refreshButton.setPadding(activity.toPixels(16.0F), 0, activity.toPixels(16.0F), 0);
        // Generated ids let the focus chain run both ways, close to scroll to refresh, for D-pad
        // navigation.
        detailsDialog.scrollView.setId(View.generateViewId());
        refreshButton.setId(View.generateViewId());
        close.setNextFocusDownId(detailsDialog.scrollView.getId());
        detailsDialog.scrollView.setNextFocusUpId(close.getId());
        detailsDialog.scrollView.setNextFocusDownId(refreshButton.getId());
        refreshButton.setNextFocusUpId(detailsDialog.scrollView.getId());
        detailsDialog.dialog.setOnDismissListener(new DismissHandler(this, detailsDialog, 9)
        );
        // Called only after every detail view is assigned. updateDetails returns early while
        // detailTitle is still null.
        updateDetails();
        detailsDialog.show(refreshButton);
    }

    /**
     * A null message, or the exact generic English failure text, becomes the localized generic
     * message. Any other message is shown as it is. The preview is updated so the status line
     * shows it.
     */
    public final void setError(String message) {
        errorMessage = message == null || "Unable to save wallpaper settings".equals(message) ? qt(
                "\u80cc\u666f\u4fdd\u5b58\u5931\u8d25\uff0c\u539f\u8bbe\u7f6e\u548c\u9884\u89c8\u5df2\u4fdd\u7559",
                "Unable to apply background. Current settings and preview kept."
        ) : message;
        updatePreview();
    }

    /**
     * Throws if the store's catalog lacks the id. With saveSetting, it commits the id as fixed
     * mode with interval 0 and reloads the pending state. The library type comes from the library
     * manager's own catalog, and becomes "image" when the id is not found there.
     */
    public final void applyMedia(String id, boolean saveSetting) throws IOException {
        if (store.copyCatalog().findEntry(id) == null) throw new IOException(qt("\u7d20\u6750\u4e0d\u53ef\u7528", "Media unavailable"));
        if (saveSetting) { store.applyMode(0, "fixed", id, dayMode); activity.loadBackdrop(); loadSettings(); }
        mediaApplied = true;
        ThemeInfo item = backgroundView.libraryManager.copyCatalog().findEntry(id);
        backgroundView.libraryType = item != null && item.isVideo() ? "video" : "image";
        backgroundView.rebuild();
        refreshView(); updatePreview(); backgroundView.postCardTask(id);
    }

    /**
     * Shared styling for small dimmed notes. The extra vertical padding is added on top of
     * whatever padding createDimmedText already set.
     */
    public final TextView createNote(String text) {
        TextView view = activity.createDimmedText(text, 11);
        QuickControlsPanel.applyBaseTextStyle(view, 12.16F, 19.456F, activity.uiScale, -1275068417);
        if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false);
        view.setPadding(activity.toPixels(10.56F), view.getPaddingTop() + activity.toPixels(5.76F), activity.toPixels(10.56F), view.getPaddingBottom() + activity.toPixels(5.76F));
        return view;
    }

    /**
     * Since && binds tighter than ||, dayMode counts only in weather mode and the interval only in
     * rotation. For example, rotation with custom "20" against stored image minutes of 15 reports
     * a change.
     */
    public final boolean hasChanges() {
        WallpaperCatalog catalog = store.copyCatalog();
        return !selectedMode.equals(modeOf(catalog)) || !selectedId.equals(catalog.current)
                || selectedMode.equals("weather") && dayMode != catalog.weatherDayNight
                || selectedMode.equals("rotation") && intervalMinutes() != (isVideoSelected()
                        ? catalog.videoRotationMinutes : catalog.imageRotationMinutes);
    }

    /**
     * Runs only for fixed mode with a non-default static image. It needs the library card found by
     * the "wall-media-art-" + id tag to hold a BitmapDrawable, and otherwise returns without
     * caching.
     */
    public final void persistCurrentArt() {
        ThemeInfo item = store.getWallpaper(selectedId);
        if (!selectedMode.equals("fixed") || item == null || item.isVideo()
                || "default".equals(selectedId)) {
            return;
        }
        View artView = backgroundView.container.findViewWithTag(
                "wall-media-art-" + selectedId);
        if (!(artView instanceof ImageView)) {
            return;
        }
        Drawable drawable = ((ImageView) artView).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The cache key combines the store, the id and the current display size in pixels.
        String key = QuietTvBridge.buildCacheKey(store, selectedId,
                metrics.widthPixels, metrics.heightPixels);
        QuietTvBridge.storeBackdrop(key, ((BitmapDrawable) drawable).getBitmap(), null, false);
    }

    /**
     * Recomputes visibility and values of every view from the pending fields and the store, then
     * notifies onChanged.
     */
    public final void refreshView() {
        if (locked || pickerRow == null) return;
        if (!initialized) loadSettings();
        WallpaperCatalog catalog = store.copyCatalog();
        // Keeps the picker pointing at a real entry after an item has been removed from the
        // catalog.
        if (catalog.findEntry(selectedId) == null) selectedId = catalog.current;
        boolean staticMode = selectedMode.equals("fixed") || selectedMode.equals("rotation");
        boolean weatherMode = selectedMode.equals("weather"), rotation = selectedMode.equals("rotation");
        // The movie-info row appears only for daily mode when the catalog's source is
        // "movie-daily".
        int nativeDailyBackdrop = selectedMode.equals("daily") && "movie-daily".equals(DesktopBackupManager.wallpaperSource(catalog)) ? View.VISIBLE : View.GONE;
        movieInfoRow.setVisibility(nativeDailyBackdrop);
        AppManagementActivity activity = this.activity;
        SharedPreferences desktop = activity.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
        activity.getSharedPreferences("dock", Context.MODE_PRIVATE);
        // When "show-date" is absent, it is written from "show-time" (default true), so later
        // reads find a stored value.
        if (!desktop.contains("show-date")) desktop.edit().putBoolean("show-date", desktop.getBoolean("show-time", true)).apply();
        movieInfoRow.updateState(desktop.getBoolean("show-movie-info", true));
        pickerRow.setVisibility(staticMode ? View.VISIBLE : View.GONE);
        pickerRow.setArrowIcon(mediaApplied ? "settings-up" : "arrow");
        ThemeInfo selected = catalog.findEntry(selectedId);
        pickerRow.setValueText(selected == null ? qt("\u7d20\u6750\u4e0d\u53ef\u7528", "Unavailable")
                : selected.getDisplayName(activity.useChineseText));
        detailsRow.setVisibility(selectedMode.equals("daily") ? View.VISIBLE : View.GONE);
        dailySourceSelector.setVisibility(selectedMode.equals("daily") ? View.VISIBLE : View.GONE);
        detailsRow.setValueText("");
        dailySourceSelector.setItemsEnabled(store.getPendingSource().isEmpty());
        // When the selector's value source disagrees with its saved value, the selector is
        // rebuilt. The tag of the focused option is read first because rebuild replaces the option
        // views.
        String dailySource = dailySourceSelector.valueSource.read();
        if (!dailySource.equals(dailySourceSelector.savedValue)) {
            View focused = dailySourceSelector.findFocus();
            Object focusTag = focused == null ? null : focused.getTag();
            dailySourceSelector.savedValue = dailySource;
            dailySourceSelector.currentValue = dailySource;
            dailySourceSelector.rebuild();
            // Put focus back on the same option once the list has been rebuilt.
            if (focusTag != null) dailySourceSelector.post(new TaskDispatcher(dailySourceSelector, focusTag, 21));
        }
        backgroundView.container.setVisibility(staticMode && mediaApplied ? View.VISIBLE : View.GONE);
        for (View row : new View[] {weatherPreview, dayNightRow, cityRow, sourceRow}) {
            row.setVisibility(weatherMode ? View.VISIBLE : View.GONE);
        }
        dayNightRow.updateState(dayMode);
        // The city row shows the stored city when a location is set. Otherwise it shows the cached
        // weather's city, or the automatic-location text when nothing is cached.
        HomePrefs weatherSettings = new HomePrefs(activity, 3);
        WeatherReport weather = weatherSettings.getCachedWeather(activity.useChineseText);
        cityRow.setValueText(weatherSettings.isLocationUnset()
                ? weather == null ? qt("\u81ea\u52a8\u5b9a\u4f4d", "Automatic location")
                        : weather.city
                : weatherSettings.prefs.getString("city", ""));
        sourceRow.setValueText(weatherSettings.getProvider().equals("auto")
                ? qt("\u81ea\u52a8\u5207\u6362", "Automatic fallback")
                : WeatherClient.providerDisplayName(weatherSettings.getProvider()));
        boolean fresh = weather != null && weather.isFresh(System.currentTimeMillis());
        String weatherCategory = ComponentChecker.weatherCategory(weather == null ? "" : weather.weather,
                weather == null ? "999" : weather.weatherIcon);
        // Without cached weather, the sun position gets NaN coordinates.
        SunPosition sun = SunPosition.compute(System.currentTimeMillis(),
                weather == null ? Double.NaN : weather.latitude,
                weather == null ? Double.NaN : weather.longitude, dayMode);
        // The label uses the weather city, else the stored weather city, else the "Current city"
        // text, followed by the weather category label.
        cityLabel.setText((weather == null ? activity.getSharedPreferences("weather", Context.MODE_PRIVATE)
                .getString("city", "").isEmpty() ? qt("\u5f53\u524d\u57ce\u5e02", "Current city") : activity.getSharedPreferences("weather", Context.MODE_PRIVATE)
                        .getString("city", "") : weather.city)
                        + "  " + ComponentChecker.categoryLabel(weatherCategory, activity.useChineseText));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // Three states: stale or missing weather shows the static-background message, fresh
        // weather offline shows the paused message, and fresh weather online shows the following
        // message. The Chinese and English arguments order their tests differently but map to the
        // same states. The suffix is the sun phase, or the daytime text when dayMode is off.
        weatherLabel.setText(qt(
                !fresh ? "\u6682\u7528\u9759\u6001\u80cc\u666f\uff0c\u5929\u6c14\u53ef\u7528\u540e\u81ea\u52a8\u6062\u590d"
                        : network == null || !network.isConnected()
                                ? "\u5929\u6c14\u66f4\u65b0\u6682\u505c\uff0c\u6cbf\u7528\u4e0a\u6b21\u5929\u6c14"
                        : "\u8ddf\u968f\u5f53\u524d\u57ce\u5e02\u5929\u6c14",
                fresh ? network == null || !network.isConnected() ? "Updates paused; using the previous weather"
                        : "Follows the current city's weather"
                        : "Using a static background until weather is available"
        ) + "  " + (!dayMode ? qt("\u767d\u5929\u6548\u679c", "Daytime effect")
                : sun.phaseName(activity.useChineseText)));
        weatherNote.setVisibility(QuietTvUtils.supportsOpenGlEs3(activity) ? View.GONE : View.VISIBLE);
        intervalSelector.setVisibility(rotation ? View.VISIBLE : View.GONE);
        // The custom row shows in rotation when the user edited it or the minutes are not a
        // preset. For example, stored 20 shows it, and stored 15 hides it unless edited.
        boolean presetInterval = rotation && (intervalEdited || !isPresetInterval(intervalMinutes()));
        customIntervalRow.setVisibility(presetInterval ? View.VISIBLE : View.GONE);
        // The field is rewritten only when it lacks focus, so a refresh does not replace text the
        // user is typing.
        if (!customIntervalInput.hasFocus())
            customIntervalInput.setText(customIntervalText.isEmpty() ? String.valueOf(
                    intervalMinutes()) : customIntervalText);
        rotationHint.setText(qt(isVideoSelected() ? "\u81f3\u5c11\u9700\u8981 2 \u4e2a\u89c6\u9891\u624d\u80fd\u8f6e\u6362"
                : "\u81f3\u5c11\u9700\u8981 2 \u5f20\u56fe\u7247\u624d\u80fd\u8f6e\u6362",
                isVideoSelected() ? "At least 2 videos are needed for rotation"
                        : "At least 2 images are needed for rotation")
        );
        // The hint appears in rotation when fewer than two entries of the selected kind, video or
        // static, exist.
        rotationHint.setVisibility(rotation
                && (isVideoSelected() ? catalog.videoEntries() : catalog.staticEntries()).size() < 2
                        ? View.VISIBLE : View.GONE);
        // Sound applies only to a video selection. In rotation, weather or during a save, the
        // toggle is disabled, and rotation and weather also show it off.
        soundRow.setVisibility(isVideoSelected() ? View.VISIBLE : View.GONE);
        soundRow.setRowEnabled(!rotation && !weatherMode && !saving);
        soundRow.updateState(catalog.sound && !rotation && !weatherMode);
        String soundDescription = rotation || weatherMode ? qt("\u5f53\u524d\u65b9\u5f0f\u4fdd\u6301\u9759\u97f3", "This mode stays muted")
                : "";
        TextView soundSummary = soundRow.desc;
        soundSummary.setText(soundDescription);
        soundSummary.setVisibility(soundDescription.isEmpty() ? View.GONE : View.VISIBLE);
        // The title size depends on layout and on whether there is a description: 13 or 14 on TV
        // layout, 16 or 17 otherwise.
        soundRow.t.setTextSize(TypedValue.COMPLEX_UNIT_PX, soundRow.themedContext.toPixels(soundRow.themedContext.isTvLayout()
                ? soundDescription.isEmpty() ? 13 : 14 : soundDescription.isEmpty() ? 16 : 17));
        soundRow.resetStyle();
        soundRow.applyTextSizes();
        // With a description, the summary is styled, its color follows row and window focus, and
        // the row grows to 57.12 scaled units.
        if (!soundDescription.isEmpty()) {
            QuickControlsPanel.applyBaseTextStyle(soundSummary, 13.44F, 20.832F, soundRow.themedContext.uiScale,
                    soundRow.isFocused() && soundRow.hasWindowFocus() ? -1728053248 : -1275068417);
            ((LinearLayout.LayoutParams) soundSummary.getLayoutParams()).topMargin = soundRow.themedContext.toPixels(6.0F);
            if (soundRow.getLayoutParams() != null) {
                soundRow.getLayoutParams().height = soundRow.themedContext.toPixels(57.12F);
            }
        }
        // The selectors re-read their sources last, after the pending fields are final. The open
        // details dialog and the onChanged listener are then updated.
        modeSelector.refreshFromSource(); intervalSelector.refreshFromSource(); backgroundView.updateInfo();
        updateDetails(); onChanged.run();
    }

    /**
     * Drops all pending edits and takes mode, id and day-night from the store. The interval needs
     * no field because intervalMinutes falls back to the catalog once the custom text is empty.
     */
    public final void loadSettings() {
        WallpaperCatalog catalog = store.copyCatalog();
        selectedMode = modeOf(catalog); selectedId = catalog.current;
        dayMode = catalog.weatherDayNight;
        customIntervalText = ""; intervalEdited = false; initialized = false; errorMessage = "";
    }

    /**
     * Adds the row to the container at once at 42 scaled units tall, so creation order is screen
     * order. Clicks go through ClickDispatcher with the given action.
     */
    public final SettingsRow createRow(String title, String tag, Runnable action) {
        SettingsRow row = new SettingsRow(activity, title, "");
        row.applyTextSizes(); row.hideIcon(); row.setTag(tag);
        row.setOnClickListener(new ClickDispatcher(this, action, 3)
        );
        container.addView(row, new LinearLayout.LayoutParams(-1,
                activity.toPixels(42.0F)));
        return row;
    }

    /**
     * Pushes the pending choice into the host's desktop preview. It acts only when that preview
     * exists and the wallpaper section has focus.
     */
    public final void updatePreview() {
        String mode = previewMode.isEmpty() ? selectedMode : previewMode;
        // When the weather component is not ready, weather is previewed as fixed.
        if (mode.equals("weather") && !ComponentManager.getInstance(activity).isReady("weather"))
            mode = "fixed";
        // Daily previews the "daily" profile, weather previews the static image from
        // resolveWallpaperId, and every other mode previews the selected id.
        String profile = mode.equals("daily") ? "daily"
                : mode.equals("weather") ? resolveWallpaperId(store.copyCatalog(), selectedId)
                                : selectedId;
        boolean weather = mode.equals("weather");
        boolean day = dayMode;
        // Muted when the stored sound is off or the mode is rotation or weather. This matches how
        // refreshView shows the sound toggle as off.
        boolean muted = !store.copyCatalog().sound || mode.equals("rotation")
                || mode.equals("weather");
        String error = errorMessage;
        DesktopSettings canvas = host.target;
        if (canvas.desktopPreview != null && canvas.wallpaperSectionFocused) {
            // syncLocation runs only when the weather flag actually flips.
            boolean readyChanged = canvas.displaySettings.pickerOpen != weather;
            if (readyChanged) { canvas.displaySettings.pickerOpen = weather; canvas.displaySettings.syncLocation(); }
            View focus = canvas.activity.getCurrentFocus();
            // Walks up the parents of the focused view. If the settings list has focus outside
            // this section's container, the walk ends at null and the preview stays as it is.
            if (canvas.settingsScroll.hasFocus()) {
                while (focus != null && focus != canvas.wallpaperSettings.container)
                    focus = focus.getParent() instanceof View ? (View) focus.getParent() : null;
                // Focus is somewhere else in the settings list: leave the preview untouched.
                if (focus == null) return;
            }
            // Any second-screen preview is detached and hidden so only the desktop preview shows.
            if (canvas.wallpaperPreview != null) {
                canvas.wallpaperPreview.detach();
                canvas.wallpaperPreview.setVisibility(View.GONE);
            }
            canvas.desktopPreview.setVisibility(View.VISIBLE);
            canvas.previewLabel.setText(canvas.localize("\u684c\u9762\u9884\u89c8", "Desktop preview"));
            canvas.secondScreenPreview = false;
            // Leaving compact mode cancels the dim animation, redraws, and schedules another
            // update 200 ms later.
            if (canvas.desktopPreview.compactMode) {
                canvas.desktopPreview.compactMode = false;
                canvas.desktopPreview.previewController.dimLayer.cancelAnimation();
                canvas.desktopPreview.updateViews();
                canvas.desktopPreview.previewController.postDelayedUpdate(200);
            }
            // Overrides are set before updateViews and attachPreview so both use the new profile,
            // weather, day-night and muted flags.
            canvas.desktopPreview.profileName = profile;
            canvas.desktopPreview.overrideWeather = weather;
            canvas.desktopPreview.overrideDayNight = day;
            canvas.desktopPreview.defaultVisible = muted;
            canvas.desktopPreview.updateViews();
            canvas.attachPreview();
            canvas.setStatusText(error);
            canvas.updateStatus();
        }
    }

    /**
     * Chooses the Chinese or English text from the activity's language flag.
     */
    public final String qt(String zh, String en) { return activity.useChineseText ? zh : en; }
    /**
     * True only when the selected id exists in the catalog and is a video.
     */
    public final boolean isVideoSelected() { ThemeInfo item = store.copyCatalog().findEntry(selectedId); return item != null && item.isVideo(); }

    /**
     * Must match the numeric options of the interval selector. For example, 20 returns false,
     * which makes refreshView show the custom row.
     */
    public static boolean isPresetInterval(int minutes) {
        return minutes == 1 || minutes == 5 || minutes == 10 || minutes == 15
                || minutes == 30 || minutes == 60;
    }

}
