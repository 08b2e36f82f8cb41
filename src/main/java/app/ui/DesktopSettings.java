/*
 * Builds and drives a two-column panel for home-screen settings: a scrolling column of setting
 * sections on the left, and on the right a live preview with a status strip. onPanelInit builds
 * every view and restores drafts from a Bundle. onPanelRefresh registers listeners and attaches
 * the preview. onPanelCreate writes the drafts back out, while onPanelPause and onPanelDestroy
 * unregister, revert and release. Focus moves update focusedKey and the two section flags, which
 * decide the preview mode, the help text in updateStatus and what consumeBack reverts. Preference
 * changes post refreshTask, and the panel's own refreshValues re-reads every row from the stores.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.components.ComponentManager;
import app.config.ConfigHolder;
import app.core.StatusCodes;
import app.core.TaskRunner;
import app.action.DispatchTask;
import app.view.CancelableAnimation;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeActivity;
import home.quiet.tv.LegacyHomeKeyService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class DesktopSettings extends AppManagementPanel implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnAttachStateChangeListener {

    /**
     * Copied from the host's useChineseText in onPanelInit and used to pick the label arrays
     * passed to addChoiceRow; localize reads the host flag directly on every call instead.
     */
    public boolean chineseUi;

    // Preference storage
    public QuizSettingsStore prefs;

    // Layout containers
    public LinearLayout settingsColumn;
    /**
     * Wraps the left settings column. Its scrollY is captured into scrollOffset by saveFocusState,
     * and its tree observer carries layoutListener from onPanelInit until onPanelPause removes it.
     */
    public ClippingScrollView settingsScroll;
    public BorderedView previewFrame;
    /**
     * Created lazily by attachPreview once the panel is both visible and attached, so it stays
     * null until then; every method that touches it checks for null first.
     */
    public HomePreview desktopPreview;
    /**
     * Preview used while the screensaver section has focus; onFocusChanged detaches and hides it
     * as soon as focus leaves that section.
     */
    public WeatherView wallpaperPreview;
    public AspectImageView wallpaperImage;

    // Interactive settings rows
    public SettingsRow keySoundsToggle;
    /**
     * Value text shows how many home buttons are configured out of three, or a read-failure label
     * when the button store throws.
     */
    public SettingsRow homeButton;
    /**
     * Enabled state and pinned count are kept in step with the preview model by updatePinnedCount.
     */
    public SettingsRow dockAddButton;
    /**
     * The two layout buttons are mutually exclusive; refreshValues selects whichever one matches
     * prefs.getHomeLayout and redraws both labels with a check mark.
     */
    public AlphaFadeView classicLayoutButton;
    public AlphaFadeView galleryLayoutButton;

    /**
     * Its dialog state is written by saveState in onPanelCreate and read back by restoreState in
     * onPanelInit; onPanelPause shuts down its worker and dismisses its dialog.
     */
    public HomeButtonSheet appPicker;

    public SettingsRow greetingButton;
    /**
     * Editor whose open dialog, draft text, avatar and focus survive a Bundle round trip through
     * onPanelCreate and onPanelInit.
     */
    public GreetingDialog greetingEditor;

    /**
     * Holds the blur-mode row, the key-sound row and every row made by addChoiceRow. refreshValues
     * refreshes them, consumeBack commits them, and onPanelDestroy reverts them. updateStatus
     * scans them for pending changes and queries.
     */
    public final ArrayList<OptionSelector> optionRows = new ArrayList<>();
    /**
     * Its items are enabled only while the time toggle is on, mirroring the seconds row.
     */
    public OptionSelector clockStyleRow;
    /**
     * Source for the weather toggle; other toggles read prefs instead.
     */
    public HomePrefs screenState;
    /**
     * Taken from the host's greetingIsHome. When true, the default greeting is the localized
     * welcome text; otherwise it is empty, which refreshValues then shows as the by-time label.
     */
    public boolean hasUserName;

    /**
     * Backed by a WeakHashMap, so an entry drops out once nothing else references it.
     */
    public final Set<Object> weakListeners = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Added to the scroll view's tree observer in onPanelInit and removed in onPanelPause.
     */
    public final ScreenLayoutListener layoutListener = new ScreenLayoutListener(this);
    /**
     * Created by watchLayout only when null; onPanelPause cancels it and resets it to null so the
     * next watchLayout call can create a fresh one.
     */
    public CancelableAnimation layoutWatcher;

    // Preview status
    public TextView previewLabel;
    /**
     * True while a second-screen control has focus. onFocusChanged compares against it so the
     * preview mode is switched only when focus crosses between home and second-screen controls.
     */
    public boolean secondScreenPreview;
    /**
     * Tag of the last focused view that had a String tag. Focus on an untagged view leaves it
     * unchanged. It starts empty so the equals and startsWith checks in updateStatus never see
     * null.
     */
    public String focusedKey = "";
    /**
     * When non-empty, updateStatus shows it ahead of every other message source.
     */
    public String statusOverride = "";
    /**
     * Status strip under the preview; updateStatus returns early until both it and desktopPreview
     * exist.
     */
    public PreviewFeedbackView previewStatus;
    public TextView statusText;
    /**
     * Set true in onPanelRefresh and false in onPanelDestroy; attachPreview does nothing unless
     * this and attached are both true.
     */
    public boolean visible;
    /**
     * Follows the window attachment of rootLayout through the attach-state listener registered in
     * onPanelInit.
     */
    public boolean attached;

    // Section controllers
    public WallpaperSettings wallpaperSettings;
    /**
     * Section controller whose container, drafts, option rows and media panel are consulted by
     * updateStatus, consumeBack and the lifecycle methods.
     */
    public ScreensaverPanel screensaverSettings;
    /**
     * Sheet rebuilt by onFocusChanged whenever media storage availability changes; it also saves
     * and restores its own state in the Bundle.
     */
    public WeatherSettingsSheet displaySettings;

    // Section focus flags
    public boolean wallpaperSectionFocused;
    /**
     * True while focus is inside the screensaver container. It switches updateStatus to the
     * screensaver preview's state, and attachPreview then handles only that preview.
     */
    public boolean screensaverFocused;
    /**
     * Tag used by onPanelShow to restore focus. It is filled by saveFocusState, a restored Bundle
     * or the launching intent's entry extras.
     */
    public String focusTag;
    public int scrollOffset;

    // Back key handling
    public boolean backPending;

    /**
     * One importer shared by the wallpaper and screensaver sections; its dialog, picker folder and
     * draft are persisted as a nested Bundle.
     */
    public MediaImportDialog mediaImporter;

    // Slider support
    public FocusAwareSeekBar wallpaperBlurSlider;
    /**
     * The three second-screen sliders are compared by identity in onFocusChanged to decide whether
     * the preview shows the second screen.
     */
    public FocusAwareSeekBar secondBlurSlider;
    public FocusAwareSeekBar secondBrightnessSlider;
    public FocusAwareSeekBar secondFadeSlider;
    public FocusAwareSeekBar dockScaleSlider;
    /**
     * Its whole row is hidden by refreshValues while focus magnification is off.
     */
    public FocusAwareSeekBar dockMagnificationSlider;
    /**
     * Non-null while a slider is in edit mode. onKeyDown and handleBack then use back only to end
     * the edit, and updateStatus shows the slider help text.
     */
    public SliderControl activeSlider;
    /**
     * Toggle rows keyed by preference key, in insertion order. refreshValues switches on these
     * keys and dereferences the seconds and lunar-date entries, so onPanelInit must create both.
     * Reusing a key replaces the earlier row.
     */
    public final LinkedHashMap<String, SettingsRow> rowsByKey = new LinkedHashMap<>();
    /**
     * Maps each seek bar to its controller so refreshValues can reset every slider that is not
     * being edited.
     */
    public final LinkedHashMap<FocusAwareSeekBar, SliderControl> sliderBindings = new LinkedHashMap<>();

    /**
     * Bound to the main looper so preference callbacks from any thread refresh views on the UI
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted, with any earlier copy removed, on every preference change. It is also registered as
     * a PairingManager observer between onPanelRefresh and onPanelDestroy.
     */
    public final HomeTask refreshTask = new HomeTask(this, 3);
    /**
     * Added as a PairingManager cache listener and run once in onPanelRefresh, then removed in
     * onPanelDestroy.
     */
    public final HomeTask timeChangeTask = new HomeTask(this, 6);

    /**
     * Only hands the activity to the base panel; views and controllers are built later in
     * onPanelInit.
     */
    public DesktopSettings(AppManagementActivity activity) {
        super(activity);
    }

    // ===== Focus traversal =====

    /**
     * Walk a view tree collecting focusable items into rows for directional navigation.
     * <p>
     * OptionSelectors contribute their own rows of visible, focusable items.  A focusable
     * view becomes a row of its own.  A horizontal LinearLayout with more than one
     * focusable child forms one row.  Other view groups are scanned child by child.
     */
    public static void collectFocusables(View root, ArrayList<View[]> rows) {
        // A subtree that is INVISIBLE or GONE contributes nothing, so hidden sections never become
        // navigation targets.
        if (root.getVisibility() != View.VISIBLE) return;

        if (root instanceof OptionSelector) {
            OptionSelector group = (OptionSelector) root;
            // Rebuilds a selector that has not laid out yet, so rowViews is filled before it is
            // read.
            if (!group.laidOut) group.rebuild();
            ArrayList<View[]> groupRows = new ArrayList<>();
            for (View[] row : (ArrayList<View[]>) group.rowViews) {
                ArrayList<View> focusables = new ArrayList<>();
                for (View item : row) {
                    if (item.getVisibility() == View.VISIBLE
                            && item.isFocusable() && item.isEnabled()) {
                        focusables.add(item);
                    }
                }
                // A row with no visible, enabled, focusable items is dropped. Together with the
                // single-view and more-than-one-child branches, this means the method never adds
                // an empty row.
                if (!focusables.isEmpty()) {
                    groupRows.add(focusables.toArray(new View[0]));
                }
            }
            // Rows come only from the selector's own row arrays; the method returns without
            // recursing into the selector's child views.
            for (int i = 0; i < groupRows.size(); i++) rows.add(groupRows.get(i));
            return;
        }

        // Focusable view -> single item
        if (root.isFocusable() && root.isEnabled()) {
            // A focusable view is treated as a leaf even when it is a ViewGroup, so its children
            // are not scanned.
            rows.add(new View[]{root});
            return;
        }

        // Horizontal LinearLayout -> one row
        if (root instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) root;
            if (layout.getOrientation() == LinearLayout.HORIZONTAL) {
                ArrayList<View> children = new ArrayList<>();
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View child = layout.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE
                            && child.isFocusable() && child.isEnabled()) {
                        children.add(child);
                    }
                }
                // A horizontal layout with one or zero focusable children is not a row; it falls
                // through to the child scan below. For example, a layout holding one toggle yields
                // the row [toggle] through recursion.
                if (children.size() > 1) {
                    rows.add(children.toArray(new View[0]));
                    return;
                }
            }
        }

        // Other groups -> scan children
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recursion keeps document order, so the rows list runs from top to bottom as laid
                // out in the tree.
                collectFocusables(group.getChildAt(i), rows);
            }
        }
    }

    /**
     * Pick the focus target closest to the previous item's horizontal center,
     * preserving column alignment across rows.
     */
    public static View pickFocusTarget(View previous, View[] targets, int fallbackIndex) {
        // Library mode -> always focus selected media type
        for (View target : targets) {
            // A selected media-type target whose tag contains the library-type marker wins
            // outright, whatever its position.
            if (target.isSelected() && target.getTag() instanceof String
                    && ((String) target.getTag()).contains("-library-type-")) {
                return target;
            }
        }
        // Zero width means the previous view has not been measured, so no center can be computed.
        // fallbackIndex is clamped to the last index; targets must be non-empty for either clamp
        // to yield a valid index.
        if (previous.getWidth() == 0) return targets[Math.min(fallbackIndex, targets.length - 1)];
        int[] loc = new int[2];
        previous.getLocationOnScreen(loc);
        // Centers are compared in screen coordinates so views in different parents line up as
        // columns.
        float previousCenter = loc[0] + previous.getWidth() / 2f;
        View best = targets[Math.min(fallbackIndex, targets.length - 1)];
        float bestDistance = Float.MAX_VALUE;
        for (View target : targets) {
            // Targets not yet measured are skipped; if all are skipped, the clamped fallback is
            // returned.
            if (target.getWidth() == 0) continue;
            target.getLocationOnScreen(loc);
            float targetCenter = loc[0] + target.getWidth() / 2f;
            float distance = Math.abs(targetCenter - previousCenter);
            // The strict comparison keeps the earlier target on a tie. With a previous center at
            // 300 and targets centered at 200 and 400, both are 100 away and the first is chosen.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = target;
            }
        }
        return best;
    }

    // ===== Settings rows =====

    public final SettingsRow addToggleRow(LinearLayout layout, String key, String title) {
        // The display- prefix is what updateStatus matches, for example display-global-glass and
        // display-dock….
        String tag = "display-".concat(key);
        SettingsRow row = activity.createMenuItem(title, "", tag);
        row.applyTextSizes();
        // Starts unchecked; refreshValues sets the real state from the stores.
        row.updateState(false);
        row.setOnClickListener(new ClickHandler(this, row, key, 2));
        // Registration here is what lets refreshValues find and update the row by key.
        rowsByKey.put(key, row);
        activity.addPanelRow(layout, row);
        return row;
    }

    public final LinearLayout addSection(LinearLayout rootColumn, String title) {
        // The spacing panel goes only between sections, never above the first one.
        if (rootColumn.getChildCount() > 0) {
            addPanel(rootColumn, 12);
        }
        rootColumn.addView(activity.createSectionLabel(title));
        LinearLayout section = activity.createPanel();
        rootColumn.addView(section, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Callers add their rows to this returned panel, not to rootColumn.
        return section;
    }

    public final AlphaFadeView addLayoutButton(LinearLayout row, String label, String value) {
        AlphaFadeView button = activity.createButton(label, new TaskDispatcher(this, value, 13));
        button.setFocusableInTouchMode(true);
        button.setId(View.generateViewId());
        // The layout- tag lets focus restoration and the help lookup recognise these buttons.
        button.setTag("layout-".concat(value));
        button.setContentDescription(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 12.48f);
        button.setPadding(activity.toPixels(9.6f), 0, activity.toPixels(9.6f), 0);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        // The selected and default backgrounds use identical geometry and colors and differ only
        // in the final flag.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected},
                new RoundedDrawable(density, 12.0f, 12.0f, 234881023, 536870911, false, true));
        background.addState(new int[0],
                new RoundedDrawable(density, 12.0f, 12.0f, 234881023, 536870911, false, false));
        button.setBackgroundDrawable(background);
        button.setPadding(activity.toPixels(9.6f), 0, activity.toPixels(9.6f), 0);
        button.setTextColor(RoundedDrawable.buildStateList(-1));
        // Zero width with weight 1 makes the buttons share the row equally; the left margin is
        // added only from the second button on.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, activity.toPixels(42.0f), 1f);
        if (row.getChildCount() > 0) {
            params.leftMargin = activity.toPixels(6.0f);
        }
        row.addView(button, params);
        return button;
    }

    public final void addRowPair(LinearLayout rootColumn, SettingsRow left, SettingsRow right) {
        // addToggleRow has already placed both rows in the column. They are detached first because
        // Android throws when a view that still has a parent is added again.
        rootColumn.removeView(left);
        rootColumn.removeView(right);
        LinearLayout row = activity.createRow();
        row.setClipToPadding(false);
        row.setPadding(activity.toPixels(9.6f), activity.toPixels(3.2f),
                activity.toPixels(9.6f), activity.toPixels(3.2f));
        rootColumn.addView(row);
        left.resetStyle();
        right.resetStyle();
        // Both rows get equal weight and a fixed 42-unit height, with a 6-unit gap before the
        // right one.
        row.addView(left, new LinearLayout.LayoutParams(0, activity.toPixels(42.0f), 1f));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                0, activity.toPixels(42.0f), 1f);
        rightParams.leftMargin = activity.toPixels(6.0f);
        row.addView(right, rightParams);
    }

    public final void setStatusText(String text) {
        if (statusText != null) {
            statusText.setText(text);
            statusText.setVisibility(View.GONE);
        }
        // The status strip is recomputed even when statusText is null.
        updateStatus();
    }

    // ===== Seek bar builder =====

    public final FocusAwareSeekBar addSliderRow(LinearLayout rootColumn, boolean secondScreen,
                                                String key, String title, int minVal, int maxVal,
                                                int percentStep, int barStep, boolean appearance) {
        // Fade sliders show their value as seconds; all others show a percentage.
        boolean isFade = "fade".equals(key);
        // Number of bar steps moved per key press. Home blur gives 5/1 = 5, so one press moves 5
        // percent; fade gives 100/100 = 1, so one press moves one bar step.
        int keyStep = percentStep / barStep;
        LinearLayout row = activity.createRow();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setClipChildren(false);
        row.setClipToPadding(false);
        row.setPadding(activity.toPixels(9.6f), 0, activity.toPixels(9.6f), 0);
        rootColumn.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.toPixels(42.0f)));

        LinearLayout textColumn = activity.createColumn();
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = activity.createTextView(title, 13);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.48f * density);
        label.setSingleLine(true);
        textColumn.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        FocusAwareSeekBar seekBar = new FocusAwareSeekBar(this, activity);
        seekBar.setId(View.generateViewId());
        // Tags take forms like appearance-dock-scale, home-wallpaper-blur or
        // second-wallpaper-fade. updateStatus's contains checks for wallpaper-blur,
        // wallpaper-brightness and wallpaper-fade match the last two forms.
        seekBar.setTag(appearance ? "appearance-".concat(key)
                : (secondScreen ? "second" : "home") + "-wallpaper-" + key);
        // The bar counts steps, not values. Brightness gives (100 − 20) / 1 = 80 positions; fade
        // gives (1200 − 0) / 100 = 12.
        seekBar.setMax((maxVal - minVal) / barStep);
        seekBar.setKeyProgressIncrement(keyStep);
        seekBar.setFocusable(true);
        seekBar.setFocusableInTouchMode(true);
        seekBar.setContentDescription((secondScreen
                ? localize("第二屏应用", "Second-screen apps")
                : localize("首页应用", "Home apps")) + "  " + title);
        seekBar.setPadding(activity.toPixels(14.0f), 0, activity.toPixels(14.0f), 0);
        seekBar.setBackgroundDrawable(RoundedButtonDrawable.create(0, 0, density, 9.0f));
        GradientDrawable trackBackground = new GradientDrawable();
        trackBackground.setColor(872415231);
        trackBackground.setCornerRadius(activity.toPixels(2.0f));
        trackBackground.setSize(activity.toPixels(1.0f), activity.toPixels(4.0f));
        GradientDrawable trackFill = new GradientDrawable();
        trackFill.setColor(-16087809);
        trackFill.setCornerRadius(activity.toPixels(2.0f));
        trackFill.setSize(activity.toPixels(1.0f), activity.toPixels(4.0f));
        // The fill is wrapped in a ClipDrawable clipped horizontally from the start edge, so the
        // SeekBar's level reveals only the filled share of the track.
        Drawable[] layers = {
                trackBackground,
                new ClipDrawable(trackFill, Gravity.START, ClipDrawable.HORIZONTAL)
        };
        LayerDrawable progress = new WallpaperLayerDrawable(this, layers);
        // These ids let SeekBar find the track and the progress layer inside the LayerDrawable.
        progress.setId(0, android.R.id.background);
        progress.setId(1, android.R.id.progress);
        seekBar.setProgressDrawable(progress);
        GradientDrawable thumbDrawable = new GradientDrawable();
        thumbDrawable.setColor(-1);
        thumbDrawable.setCornerRadius(activity.toPixels(9.0f));
        thumbDrawable.setSize(activity.toPixels(18.0f), activity.toPixels(18.0f));
        // An 18-unit square with a 9-unit corner radius draws a circle; the offset of half its
        // width centers it on the track ends.
        seekBar.setThumb(thumbDrawable);
        seekBar.setThumbOffset(activity.toPixels(9.0f));
        seekBar.setPadding(activity.toPixels(9.0f), 0, activity.toPixels(9.0f), 0);
        seekBar.setSplitTrack(false);
        row.addView(seekBar, new LinearLayout.LayoutParams(
                activity.toPixels(86.4f), ViewGroup.LayoutParams.MATCH_PARENT));

        // Placeholder until the slider controller writes the real value; a brightness slider
        // starts as "20%", a fade slider as "0.0s".
        TextView value = activity.createDimmedText(isFade ? "0.0s" : (minVal + "%"), 13);
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10.08f * density);
        value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                activity.toPixels(30.72f), ViewGroup.LayoutParams.MATCH_PARENT);
        valueParams.leftMargin = activity.toPixels(6.24f);
        row.addView(value, valueParams);
        row.setBackgroundDrawable(new RoundedDrawable(density, 12.0f, 0, true));
        seekBar.setBackgroundColor(0);
        SliderControl slider = new SliderControl(
                this, seekBar, row, label, value, trackBackground, trackFill, thumbDrawable,
                secondScreen, key, title, minVal, maxVal, barStep, percentStep, appearance);
        // Binding the bar to its controller here is what lets refreshValues reset it later.
        sliderBindings.put(seekBar, slider);
        // The change listener receives minVal, barStep and percentStep, so progress can be mapped
        // back to the stored value range.
        seekBar.setOnSeekBarChangeListener(new ProgressListener3(this, minVal, barStep, slider, percentStep));
        seekBar.setOnTouchListener(new TouchCancelListener(slider));
        seekBar.setOnKeyListener(new KeyHandler(this, slider));
        return seekBar;
    }

    // ===== Refresh / status =====

    public final void refreshValues() {
        // Skips any slider whose valueState is enabled, so a value the user is currently editing
        // is not snapped back to the stored target.
        for (SliderControl slider : sliderBindings.values()) {
            if (!slider.valueState.enabled) slider.updateProgress(slider.getTargetValue());
        }
        keySoundsToggle.updateState(prefs.isKeySounds());
        classicLayoutButton.setSelected("classic".equals(prefs.getHomeLayout()));
        galleryLayoutButton.setSelected("gallery".equals(prefs.getHomeLayout()));
        // labelWithCheck adds a check mark only to the selected layout.
        classicLayoutButton.setText(CheckLabelDrawable.labelWithCheck(
                localize("经典布局", "Classic"), classicLayoutButton.isSelected(), density));
        galleryLayoutButton.setText(CheckLabelDrawable.labelWithCheck(
                localize("艺术画廊", "Gallery"), galleryLayoutButton.isSelected(), density));
        for (Map.Entry<String, SettingsRow> entry : rowsByKey.entrySet()) {
            SettingsRow row = entry.getValue();
            // Each toggle key maps to its own store getter; a key with no case is shown as off.
            switch (entry.getKey()) {
                case "time":
                    row.updateState(prefs.isShowTime());
                    break;
                case "date":
                    row.updateState(prefs.isShowDate());
                    break;
                case "weather":
                    row.updateState(screenState.isWeatherEnabled());
                    break;
                case "home-apps":
                    row.updateState(prefs.isShowHomeApps());
                    break;
                case "all-apps-names":
                    row.updateState(prefs.isShowAllAppsNames());
                    break;
                case "global-glass":
                    row.updateState(GlassSettings.readGlassSetting(((SharedPreferences) prefs.primary)));
                    break;
                case "dock-background":
                    // Defaults to true when the dock-background key has never been written.
                    row.updateState(((SharedPreferences) prefs.primary).getBoolean("show-dock-background", true));
                    break;
                case "dock-magnify":
                    row.updateState(prefs.isDockMagnify());
                    break;
                case "lunar-date":
                    row.updateState(prefs.isShowLunarDate());
                    break;
                case "greeting":
                    row.updateState(prefs.isGreetingEnabled());
                    break;
                case "seconds":
                    row.updateState(prefs.isShowSeconds());
                    break;
                default:
                    row.updateState(false);
                    break;
            }
        }
        // Seconds depend on the time toggle and the lunar date on the date toggle, so these rows
        // grey out with their parent setting.
        rowsByKey.get("seconds").setRowEnabled(prefs.isShowTime());
        rowsByKey.get("lunar-date").setRowEnabled(prefs.isShowDate());
        for (OptionSelector row : optionRows) row.refreshFromSource();
        clockStyleRow.setItemsEnabled(prefs.isShowTime());
        if (dockMagnificationSlider != null) {
            ((View) dockMagnificationSlider.getParent()).setVisibility(
                    prefs.isDockMagnify() ? View.VISIBLE : View.GONE);
        }
        try {
            // Shows the number of stored buttons out of three, for example "2 / 3". An IOException
            // from the store replaces it with the read-failure label.
            homeButton.setValueText(new HomeButtonStore(this).getButtons().buttons.size() + " / 3");
        } catch (IOException error) {
            homeButton.setValueText(localize("读取失败", "Read failed"));
        }
        updatePinnedCount();
        wallpaperSettings.refreshView();
        // Re-arms the layout watcher if onPanelPause cleared it.
        watchLayout();
        // The default argument is the fallback when no greeting text is saved. When the greeting
        // is off, the row shows an avatar-only label if the avatar flag is set and an off label
        // otherwise. When it is on with empty text, it shows the by-time label.
        String text = prefs.getGreetingText(hasUserName ? localize("欢迎回家", "Welcome home") : "");
        if (!prefs.isGreetingEnabled()) {
            boolean avatarOnly = ((SharedPreferences) prefs.primary).getBoolean("greeting-avatar-enabled", false);
            text = localize(avatarOnly ? "仅头像" : "已关闭", avatarOnly ? "Avatar only" : "Off");
        } else if (text.isEmpty()) {
            text = localize("跟随时间", "By time");
        }
        greetingButton.setValueText(text);
        // Refreshes only the preview that belongs to the focused section, and only while the panel
        // is active.
        if (desktopPreview != null && active) {
            if (wallpaperSectionFocused) {
                wallpaperSettings.updatePreview();
            } else if (screensaverFocused) {
                screensaverSettings.updatePreview();
            } else {
                desktopPreview.updateViews();
            }
        }
        updateStatus();
    }

    public final void updatePinnedCount() {
        // −1 means no preview model is available. The value text is then blank and the row stays
        // enabled.
        int count = desktopPreview == null || desktopPreview.currentModel == null
                ? -1 : desktopPreview.currentModel.alpha.size();
        dockAddButton.setValueText(count < 0 ? "" : count
                + localize(" 个已固定", " pinned"));
        // With a limit of 7, a count of 6 keeps the add row enabled and a count of 7 disables it.
        dockAddButton.setRowEnabled(count < 0 || count < prefs.getDockInt("dock-limit"));
    }

    public final void saveFocusState() {
        View focused = activity.getCurrentFocus();
        // Records the tag only when focus lies inside this panel and the focused view has a String
        // tag; otherwise the earlier focusTag is kept. The scroll offset is recorded either way.
        if (focused != null && rootLayout.hasFocus() && focused.getTag() instanceof String) {
            focusTag = (String) focused.getTag();
        }
        scrollOffset = settingsScroll.getScrollY();
    }

    public final void updateStatus() {
        if (previewStatus == null || desktopPreview == null) return;
        // While the screensaver section has focus and its preview exists, loading and error state
        // come from that preview instead of the desktop preview.
        DeviceSnapshot stateCache = screensaverFocused && wallpaperPreview != null
                ? wallpaperPreview.frameState : desktopPreview.stateCache;
        // The message is chosen in order: the override, then wallpaper-section error or selector
        // queries, then screensaver rows, then a focused option row's query, and finally the
        // preview's own error.
        String message = statusOverride;
        if (message.isEmpty() && wallpaperSectionFocused && wallpaperSettings != null) {
            WallpaperSettings wallpaper = wallpaperSettings;
            if (!wallpaper.errorMessage.isEmpty()) {
                message = wallpaper.errorMessage;
            } else if (!wallpaper.modeSelector.query.isEmpty()) {
                message = wallpaper.modeSelector.query;
            } else if (!wallpaper.intervalSelector.query.isEmpty()) {
                message = wallpaper.intervalSelector.query;
            } else {
                DailyWallpaperController loader = wallpaper.loader;
                // The loader's status message counts only when its last run failed and it belongs
                // to the currently configured wallpaper source.
                message = !loader.succeeded
                        && loader.statusDay.equals(DesktopBackupManager.wallpaperSource(wallpaper.store.copyCatalog()))
                        ? loader.statusMessage : "";
            }
        }
        if (message.isEmpty() && screensaverFocused && screensaverSettings != null) {
            ScreensaverPanel saver = screensaverSettings;
            if (saver.loadError.isEmpty()) {
                // The first non-empty query among these rows wins, in array order; null rows are
                // skipped.
                OptionSelector[] saverRows = {saver.contentOption, saver.saverWaitOption,
                        saver.clockPositionOption, saver.weatherPositionOption,
                        saver.analogStyleOption, saver.digitalLayoutOption};
                message = "";
                for (OptionSelector row : saverRows) {
                    if (row != null && !row.query.isEmpty()) {
                        message = row.query;
                        break;
                    }
                }
            } else {
                message = saver.loadError;
            }
        }
        if (message.isEmpty()) {
            for (OptionSelector row : optionRows) {
                if (row.hasFocus() && !row.query.isEmpty()) {
                    message = row.query;
                    break;
                }
            }
        }
        if (message.isEmpty()) message = stateCache.error;
        // True while a wallpaper save is running or a source is still pending in the store.
        boolean dailySaving = wallpaperSectionFocused && wallpaperSettings != null
                && (wallpaperSettings.saving || !wallpaperSettings.store.getPendingSource().isEmpty());
        boolean pending;
        // Changes count as pending while a slider is being edited, while the wallpaper section has
        // drafts, or while the screensaver section has drafts. In the wallpaper test, && binds
        // tighter than ||, so a selector change counts even before initialization.
        if (activeSlider != null) {
            pending = true;
        } else if (wallpaperSectionFocused
                && (wallpaperSettings.initialized && wallpaperSettings.hasChanges()
                || wallpaperSettings.modeSelector.hasChanges()
                || wallpaperSettings.intervalSelector.hasChanges())) {
            pending = true;
        } else {
            ScreensaverPanel saver = screensaverSettings;
            pending = screensaverFocused && saver.config != null && saver.contentOption != null
                    && (!saver.selectedMedia.isEmpty() && !saver.selectedMedia.equals(saver.config.mediaId)
                    || saver.contentOption.hasChanges() || saver.clockPositionOption.hasChanges()
                    || saver.weatherPositionOption.hasChanges() || saver.analogStyleOption.hasChanges()
                    || saver.digitalLayoutOption.hasChanges());
        }
        // Any option row with unsaved changes also marks the panel as pending.
        for (OptionSelector row : optionRows) pending |= row.hasChanges();
        // Key-sound and idle-wait controls do not change the preview, so the status row is hidden
        // while they have focus.
        boolean editingPreview = !focusedKey.equals("key-sounds")
                && !focusedKey.startsWith("appearance-key-sound-theme")
                && !focusedKey.startsWith("appearance-saver-wait");
        // Help text is chosen by the first matching focusedKey test. For example,
        // second-wallpaper-brightness fails the earlier tests and matches the brightness branch.
        String help = localize("调整左侧设置，查看右侧预览效果。",
                "Adjust the settings and view the preview.");
        if (focusedKey.equals("wall-daily-details")) {
            help = localize("查看图片信息，也可手动刷新今日壁纸。",
                    "View image details or manually refresh today's wallpaper.");
        } else if (focusedKey.startsWith("appearance-saver-wait")) {
            help = localize("无操作达到此时间后进入屏保。",
                    "Starts the screensaver after this idle time.");
        } else if (focusedKey.startsWith("saver-")
                || focusedKey.startsWith("appearance-saver-content")) {
            help = localize("设置闲置时显示的画面。",
                    "Choose what appears while the TV is idle.");
        } else if (focusedKey.contains("wallpaper-blur")) {
            help = localize("调整背景模糊程度，预览随之更新。",
                    "Adjust background blur and view the result.");
        } else if (focusedKey.contains("wallpaper-brightness")) {
            help = localize("调整背景亮度，文字与应用保持清晰。",
                    "Adjust background brightness while keeping text and apps clear.");
        } else if (focusedKey.contains("wallpaper-fade")) {
            help = localize("调整桌面淡入时间。",
                    "Adjust the desktop fade-in duration.");
        } else if (focusedKey.contains("home-blur-mode")) {
            help = localize("选择背景的模糊方式。",
                    "Choose how the background is blurred.");
        } else if (focusedKey.equals("display-global-glass")) {
            help = localize("统一控制界面玻璃效果，关闭可减少模糊计算。",
                    "Control glass effects across the interface. Turn off to reduce blur processing.");
        } else if (focusedKey.equals("key-sounds")) {
            help = localize("控制遥控器操作时的按键音。",
                    "Play sounds for remote-control actions.");
        } else if (focusedKey.startsWith("appearance-key-sound-theme")) {
            help = localize("选择按键音色，开启按键音后可试听。",
                    "Choose a sound style. Enable key sounds to hear it.");
        } else if (focusedKey.startsWith("appearance-wall-")
                || focusedKey.startsWith("wall-")) {
            help = localize("选择桌面背景的来源与更新方式。",
                    "Choose the desktop background and update mode.");
        } else if (focusedKey.startsWith("appearance-dock")
                || focusedKey.startsWith("display-dock")
                || focusedKey.startsWith("dock-")) {
            help = localize("调整 Dock 的大小、外观与应用显示。",
                    "Adjust Dock size, appearance and displayed apps.");
        } else if (focusedKey.startsWith("appearance-icon")) {
            help = localize("调整应用图标的大小与外形。",
                    "Adjust app icon size and shape.");
        } else if (focusedKey.equals("greeting")) {
            help = localize("设置桌面问候语与头像。",
                    "Set the desktop greeting and avatar.");
        }
        // These overrides are applied in order and each replaces the last: pending, then slider
        // editing, then the daily fetch, then any message. The message therefore always has the
        // final say.
        if (pending && !dailySaving) {
            help = localize("未保存  确定保存  返回取消",
                    "Not saved  OK to save  Back to cancel");
        }
        if (activeSlider != null) {
            help = localize("未保存  左右调整  确定保存  上下保存并切换  返回取消",
                    "Not saved  Left/right to adjust  OK to save  Up/down to save and move  Back to cancel");
        }
        if (dailySaving) {
            String source = wallpaperSettings.store.getPendingSource();
            // A blank pending source falls back to a generic wallpaper name. Every source except
            // spotlight-cn gets a wallpaper suffix after its catalog title.
            String sourceName = source.isEmpty() ? wallpaperSettings.qt("壁纸", "wallpaper")
                    : WallpaperCatalog.sourceTitle(source, wallpaperSettings.activity.useChineseText)
                    + (!"spotlight-cn".equals(source) ? wallpaperSettings.qt("壁纸", " wallpaper") : "");
            help = wallpaperSettings.qt(
                    "正在获取" + sourceName + "  完成后自动切换",
                    "Getting " + sourceName + "  Switches automatically when ready");
        }
        if (!message.isEmpty()) help = message;
        // 1 = loading, 2 = ready, 3 = incomplete
        int tone;
        // Example: with no message, no daily fetch, no preview error, pendingParts at 0 and a
        // non-null key, the tone is 2. If any part is still pending, it falls to 1.
        if (!message.isEmpty()) tone = 3;
        else if (dailySaving) tone = 1;
        else if (!stateCache.error.isEmpty()) tone = 3;
        else if (stateCache.pendingParts == 0 && stateCache.key != null) tone = 2;
        else tone = 1;
        // The status row shows only when the panel is visible, the focus affects the preview, and
        // nothing is pending; a running fetch or an explicit message makes it show anyway.
        boolean showHint = visible && editingPreview && (!pending || dailySaving || !message.isEmpty());
        String stateText = dailySaving ? localize("获取中", "Loading") : null;
        PreviewFeedbackView status = previewStatus;
        TextView stateLabel = status.syncLabel;
        // The compact flag of the status view decides which language the state label uses.
        boolean chinese = status.compact;
        TextView messageText = status.noteView;
        // Text is set only when it differs, so repeated updateStatus calls do not redraw unchanged
        // labels.
        if (!messageText.getText().toString().equals(help)) {
            messageText.setText(help);
        }
        int color;
        // Each tone has one fixed color, and the three colors are distinct.
        if (tone == 2) {
            color = -13577896;
        } else if (tone == 3) {
            color = -25953;
        } else {
            color = -16087809;
        }
        if (tone == 2) {
            stateText = chinese ? "预览就绪" : "Preview ready";
        } else if (tone == 3) {
            stateText = chinese ? "未完成" : "Incomplete";
        } else if (stateText == null) {
            stateText = chinese ? "预览加载中" : "Loading preview";
        }
        if (!stateLabel.getText().toString().equals(stateText)) {
            stateLabel.setText(stateText);
        }
        stateLabel.setTextColor(color);
        LoadingIndicatorView icon = status.syncSpinner;
        // Color and tone correspond one to one, so comparing colors rebuilds the icon exactly when
        // the tone changes.
        if (icon.color != color) {
            icon.color = color;
            icon.content = new VectorIcon(tone == 2 ? "circle-check"
                    : tone == 3 ? "circle-exclamation-point" : "loader-circle");
        }
        ((VectorIcon) icon.content).setColor(color);
        icon.invalidate();
        status.syncRow.setVisibility(showHint ? View.VISIBLE : View.INVISIBLE);
        // The spinner runs only while the status row is shown and the tone is loading.
        status.attached = showHint && tone == 1;
        status.updateSpinner();
    }

    public final void attachPreview() {
        // Both the panel-level visible flag and window attachment are needed, so calls from
        // onPanelRefresh and onViewAttachedToWindow take effect only once both hold.
        if (!visible || !attached) return;
        AppManagementActivity host = activity;
        if (desktopPreview == null) {
            // The preview is built once. Its onDrawn task runs immediately, and inserting it at
            // index 0 puts it below the snapshot image added in onPanelInit.
            desktopPreview = new HomePreview(host, chineseUi, hasUserName);
            (desktopPreview.onDrawn = new HomeTask(this, 9)).run();
            previewFrame.addView(desktopPreview, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            HomePreview preview = desktopPreview;
            preview.stateCache.listener = new HomeTask(this, 10);
            SettingsRouter renderer = new SettingsRouter(this);
            preview.previewController.controls = renderer.target;
            HomeTask pending = new HomeTask(this, 11);
            preview.pendingCallback = pending;
            // If the preview's wallpaper is already ready, the pending callback runs now instead
            // of waiting.
            if (preview.wallpaperReady) pending.run();
            // Applies the current focus so the new preview starts in the right home or
            // second-screen mode.
            onFocusChanged(host.getCurrentFocus());
        }
        // With the screensaver section focused, only the screensaver preview is attached, and the
        // method returns before the home preview's receivers and listeners are registered.
        if (screensaverFocused) {
            WeatherView saverPreview = wallpaperPreview;
            // The attached flag ensures the time receiver is registered once per attach. The tick
            // is then scheduled from the same timestamp used to draw the info bar.
            if (saverPreview != null && !saverPreview.attached) {
                saverPreview.attached = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                saverPreview.host.registerReceiver(saverPreview.receiver, filter);
                saverPreview.infoBar.setDigitsActive(saverPreview.hasWindowFocus());
                long now = System.currentTimeMillis();
                saverPreview.updateInfo(now);
                saverPreview.scheduleTick(now);
                saverPreview.refresh();
            }
            return;
        }
        HomePreview preview = desktopPreview;
        RefreshTask2 observer = preview.prefsRefresh;
        PairingManager.getInstance(preview.getContext()).addObserver(observer);
        // The guard keeps the home preview's receiver, observers and preference listeners from
        // being registered twice.
        if (!preview.attached) {
            preview.attached = true;
            preview.homeView.setActive(preview.hasWindowFocus());
            preview.previewController.resume();
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            preview.getContext().registerReceiver(preview.receiver, filter);
            ThumbnailCache store = preview.settingsStore;
            // The store's observer set is also touched from other threads, so it is changed under
            // the store's lock.
            synchronized (store) {
                store.innerSet.add(observer);
            }
            // The preview listens on every file named in PREF_NAMES, so a change in any of them
            // reaches it.
            for (String key : HomePreview.PREF_NAMES) {
                preview.getContext().getSharedPreferences(key, Context.MODE_PRIVATE)
                        .registerOnSharedPreferenceChangeListener(preview);
            }
            preview.refreshTask.run();
        }
    }

    public final void onFocusChanged(View focused) {
        // Focus landing on an untagged view keeps the previous key, so help text stays on the last
        // tagged control.
        if (focused != null && focused.getTag() instanceof String) {
            focusedKey = (String) focused.getTag();
        }
        if (wallpaperSettings != null) {
            View walker = focused;
            // Walks up the parents until it reaches the wallpaper container or runs out of View
            // parents. A match switches the preview to the wallpaper draft and returns early.
            while (walker != null) {
                if (walker == wallpaperSettings.container) {
                    wallpaperSectionFocused = true;
                    screensaverFocused = false;
                    wallpaperSettings.updatePreview();
                    return;
                }
                walker = walker.getParent() instanceof View ? (View) walker.getParent() : null;
            }
        }
        // Leaving the wallpaper section clears the profile name and redraws the desktop preview
        // from saved settings.
        if (wallpaperSectionFocused && desktopPreview != null) {
            wallpaperSectionFocused = false;
            desktopPreview.profileName = null;
            desktopPreview.updateViews();
        }
        // Same parent walk for the screensaver container; the wallpaper flag has already been
        // cleared above.
        if (screensaverSettings != null) {
            View walker = focused;
            while (walker != null) {
                if (walker == screensaverSettings.container) {
                    screensaverFocused = true;
                    screensaverSettings.updatePreview();
                    updateStatus();
                    return;
                }
                walker = walker.getParent() instanceof View ? (View) walker.getParent() : null;
            }
        }
        WeatherSettingsSheet sheet = displaySettings;
        // The sheet is rebuilt only when the media directory's availability has changed since the
        // last check.
        boolean mediaAvailable = WallpaperStore.getInstance(activity).storageDir.isDirectory();
        if (sheet.mediaAvailable != mediaAvailable) {
            sheet.mediaAvailable = mediaAvailable;
            sheet.rebuild();
        }
        // From here on, focus is outside both media sections, so the screensaver preview is
        // detached and hidden.
        screensaverFocused = false;
        if (wallpaperPreview != null) {
            wallpaperPreview.detach();
            wallpaperPreview.setVisibility(View.GONE);
        }
        if (desktopPreview == null) return;
        desktopPreview.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        attachPreview();
        // Only the second-screen app-name toggle and the three second-screen sliders switch the
        // preview to the second screen.
        boolean secondScreen = focused == rowsByKey.get("all-apps-names")
                || focused == secondBlurSlider
                || focused == secondBrightnessSlider
                || focused == secondFadeSlider;
        if (desktopPreview == null) return;
        // With no mode change, only the label and status are refreshed.
        if (secondScreenPreview == secondScreen) {
            previewLabel.setText(secondScreen
                    ? localize("第二屏预览", "Second-screen preview")
                    : localize("桌面预览", "Desktop preview"));
            updateStatus();
            return;
        }
        secondScreenPreview = secondScreen;
        previewLabel.setText(secondScreen ? localize("第二屏预览", "Second-screen preview")
                : localize("桌面预览", "Desktop preview"));
        HomePreview preview = desktopPreview;
        WallpaperScreen controller = preview.previewController;
        // Toggling compact mode cancels the running dim animation and redraws at once, then
        // schedules a further update after a 200 ms delay.
        if (preview.compactMode != secondScreen) {
            preview.compactMode = secondScreen;
            controller.dimLayer.cancelAnimation();
            preview.updateViews();
            controller.postDelayedUpdate(200);
        }
        updateStatus();
    }

    public final String localize(String zh, String en) {
        // Reads the host flag on every call, so text follows the current language even if
        // chineseUi was captured earlier.
        return activity.useChineseText ? zh : en;
    }

    public final FocusAwareSeekBar addWallpaperSlider(LinearLayout rootColumn,
                                                      boolean secondScreen, String key) {
        boolean isFade = "fade".equals(key);
        boolean isBrightness = "brightness".equals(key);
        // Titles and ranges are chosen by key; any key other than fade or brightness is treated as
        // blur.
        String title = localize(
                isFade ? "淡入时间" : isBrightness ? "亮度" : "模糊度",
                isFade ? "Fade in" : isBrightness ? "Brightness" : "Blur");
        // Blur runs 0–100 in steps of 1 with 5 per key press. Brightness runs 20–100 with the same
        // steps. Fade runs 0–1200 in bar steps of 100, one per key press.
        return addSliderRow(rootColumn, secondScreen, key, title,
                isBrightness ? 20 : 0, isFade ? 1200 : 100,
                isFade ? 100 : 5, isFade ? 100 : 1, false);
    }

    public final void watchLayout() {
        ClippingScrollView scrollView = settingsScroll;
        // At most one watcher exists at a time; further calls do nothing until onPanelPause clears
        // it.
        if (scrollView != null && layoutWatcher == null) {
            layoutWatcher = CancelableAnimation.observe(scrollView, new HomeTask(this, 8));
        }
    }

    // ===== Results =====

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        MediaImportDialog importer = mediaImporter;
        // Only this request code is handled. A result that arrives after the importer dialog has
        // closed is ignored.
        if (requestCode == 7314) {
            if (importer.dialog == null) {
                return;
            }
            // A successful pick with a URI is resolved to a file and imported. An IOException is
            // shown as the importer's notice instead.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                try {
                    importer.importFrom(StorageFiles.resolveFile(importer.activity, data.getData()));
                    return;
                } catch (IOException error) {
                    importer.noticeText = importer.errorMessage(error);
                    importer.updateButtons();
                    return;
                }
            }
            // Cancelled results, or results without data, only refresh the importer's buttons.
            importer.updateButtons();
        }
    }

    @Override
    public final boolean onKeyDown(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // On a back press with no slider in edit, consumeBack may revert a draft. When it does,
        // backPending marks the rest of this press as already handled.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                && event.getAction() == KeyEvent.ACTION_DOWN
                && activeSlider == null && consumeBack()) {
            backPending = true;
        }
        // While a slider is in edit or back is pending, both halves of the key are swallowed. Down
        // ends any slider edit; up clears the flag, so the matching up never reaches handleBack.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                && (activeSlider != null || backPending)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                backPending = true;
                dismissSlider();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                backPending = false;
            }
            return true;
        }
        // Plain BACK with nothing to undo returns false and is left to the caller. ESCAPE is
        // consumed, and its key-up runs handleBack.
        if (keyCode != KeyEvent.KEYCODE_ESCAPE) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            handleBack();
        }
        return true;
    }

    // ===== Overrides (AppManagementPanel hooks) =====

    @Override
    public final void onPanelShow() {
        // Restores focus to the saved tag if that view is still shown and enabled. Otherwise it
        // falls back to the wallpaper mode row, then to the home blur slider.
        View focusTarget = focusTag == null ? null : rootLayout.findViewWithTag(focusTag);
        if (focusTarget == null || !focusTarget.isShown() || !focusTarget.isEnabled()) {
            focusTarget = rootLayout.findViewWithTag("appearance-wall-mode");
        }
        (focusTarget != null ? focusTarget : wallpaperBlurSlider).requestFocus();
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // attachPreview still requires visible, so attaching before onPanelRefresh builds nothing.
        attached = true;
        attachPreview();
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        attached = false;
    }

    @Override
    public final void handleBack() {
        // Back first ends slider editing, then undoes the innermost draft. Only when neither
        // applies does it close the panel or move focus to the selected button.
        if (activeSlider != null) {
            dismissSlider();
            return;
        }
        if (consumeBack()) return;
        if (hasFocusedButton()) {
            closeActivity();
        } else {
            activity.getSelectedButton().requestFocus();
        }
    }

    @Override
    public final void postAction(Runnable action) {
        // Before the action runs, wallpaper drafts are discarded: the save counter is bumped and
        // the loader cancelled, as consumeBack does, then settings are reloaded and the view and
        // preview redrawn.
        dismissSlider();
        WallpaperSettings wallpaper = wallpaperSettings;
        wallpaper.saveCounter++;
        wallpaper.saving = false;
        wallpaper.loader.cancel();
        wallpaper.mediaApplied = false;
        wallpaper.loadSettings();
        wallpaper.refreshView();
        wallpaper.updatePreview();
        action.run();
    }

    @Override
    public final void setModel(PopupContentView model) {
        String label = localize("设为桌面", "Set as Home");
        // The set-as-home entry is added to the model before the base class receives it.
        HomeTask task = new HomeTask(this, 5);
        activity.addMenuItem(model, label, task);
        super.setModel(model);
    }

    // ====================  Panel lifecycle  ====================

    @Override
    public final void onPanelInit(Bundle savedState) {
        AppManagementActivity host = activity;
        // Language and greeting flags are captured first because the labels built below depend on
        // them.
        chineseUi = host.useChineseText;
        hasUserName = host.greetingIsHome;
        prefs = new QuizSettingsStore(this, 0);
        screenState = new HomePrefs(this, 3);
        LegacyHomeKeyService.disableComponent(this);

        rootLayout = host.createColumn();
        rootLayout.setClipChildren(false);
        rootLayout.setClipToPadding(false);
        // Window attach and detach of the root drive the attached flag that attachPreview checks.
        rootLayout.addOnAttachStateChangeListener(this);
        host.attachToBottomBar(rootLayout);

        mediaImporter = new MediaImportDialog(host);
        displaySettings = new WeatherSettingsSheet(host,
                new HomeTask(this, 3),
                new StaticTask(2));

        settingsColumn = host.createRow();
        settingsColumn.setGravity(Gravity.TOP);
        settingsColumn.setClipChildren(false);
        settingsColumn.setClipToPadding(false);
        rootLayout.addView(settingsColumn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The scroll view itself is not focusable, so directional focus goes to the rows it
        // contains.
        ClippingScrollView scrollView = new ClippingScrollView(host, 1);
        settingsScroll = scrollView;
        scrollView.setFocusable(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        scrollView.setClipChildren(false);
        scrollView.setPadding(host.toPixels(12.36f), host.toPixels(11.88f),
                host.toPixels(12.36f), host.toPixels(14.76f));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                host.toPixels(286.0f), ViewGroup.LayoutParams.MATCH_PARENT);
        // Negative margins of 9 units on each side pull the scroll view outward while its padding
        // keeps the content inset.
        scrollParams.setMargins(host.toPixels(-9.0f), host.toPixels(-9.0f),
                host.toPixels(-9.0f), host.toPixels(-9.0f));
        settingsColumn.addView(scrollView, scrollParams);

        LinearLayout content = host.createColumn();
        content.setClipChildren(false);
        content.setClipToPadding(false);
        scrollView.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // ==== Wallpaper section ====
        LinearLayout desktopBackground = addSection(content, localize("桌面背景", "Desktop background"));
        // The wallpaper and screensaver sections share one media importer and are each given a
        // SettingsRouter and a HomeTask bound to this panel.
        wallpaperSettings = new WallpaperSettings(
                host, desktopBackground, mediaImporter,
                displaySettings, new SettingsRouter(this),
                new HomeTask(this, 0));

        // ==== Screensaver section ====
        LinearLayout saverSection = addSection(content, localize("闲置屏保", "Idle screensaver"));
        screensaverSettings = new ScreensaverPanel(host, saverSection, mediaImporter,
                new SettingsRouter(this),
                new HomeTask(this, 0));

        // ==== Home section ====
        LinearLayout homeSection = addSection(content, localize("首页背景", "Home background"));
        // Blur-mode row with two modes. It is locked and registered in optionRows so refresh,
        // commit and revert treat it like the other choice rows.
        OptionSelector blurRow = new OptionSelector(host, "home-blur-mode",
                localize("首页模糊方式", "Home blur mode"),
                new String[]{"uniform", "progressive"},
                new String[]{localize("均匀模糊", "Uniform blur"),
                        localize("渐进模糊", "Progressive blur")},
                new SoundThemeSetting(this, 0), false,
                new StoreAdapter(this, 1),
                new HomeTask(this, 0));
        blurRow.locked = true;
        optionRows.add(blurRow);
        homeSection.addView(blurRow);
        // Items are enabled only on devices reporting OpenGL ES 3 support; on other devices a
        // notice line is added under the row.
        blurRow.setItemsEnabled(QuietTvUtils.supportsOpenGlEs3(host));
        if (!QuietTvUtils.supportsOpenGlEs3(host)) {
            TextView notice = host.createDimmedText(localize("此设备不支持渐进模糊，保留均匀模糊",
                    "Progressive blur is unavailable; uniform blur remains available"), 11);
            notice.setPadding(host.toPixels(9.6f), host.toPixels(5.76f),
                    host.toPixels(9.6f), host.toPixels(5.76f));
            homeSection.addView(notice);
        }
        // Only the home blur slider is kept for use as onPanelShow's final fallback focus target.
        wallpaperBlurSlider = addWallpaperSlider(homeSection, false, "blur");
        addWallpaperSlider(homeSection, false, "brightness");
        addWallpaperSlider(homeSection, false, "fade");

        // ==== Second-screen section ====
        LinearLayout appearanceSection = addSection(content, localize("第二屏背景", "Second-screen background"));
        // The second-screen sliders are stored so onFocusChanged can recognise them.
        secondBlurSlider = addWallpaperSlider(appearanceSection, true, "blur");
        secondBrightnessSlider = addWallpaperSlider(appearanceSection, true, "brightness");
        secondFadeSlider = addWallpaperSlider(appearanceSection, true, "fade");
        addToggleRow(appearanceSection, "all-apps-names", localize("第二屏应用名称", "Second-screen app names"));

        LinearLayout homeEntrySection = addSection(content, localize("首页入口", "Home entries"));
        homeButton = host.createMenuItem(localize("首页按钮",
                "Home buttons"), "", "home-button-config");
        homeButton.applyTextSizes();
        homeButton.setArrowIcon("arrow");
        host.addPanelRow(homeEntrySection, homeButton);
        appPicker = new HomeButtonSheet(
                host, new HomeTask(this, 3), new HomeTask(this, 2));
        homeButton.setOnClickListener(new HomeActionClickListener(this, 2));
        addChoiceRow(homeEntrySection, "quick-control-visibility",
                localize("快捷控制按钮", "Quick control button"),
                QuizSettingsStore.quickControlModes,
                chineseUi ? new String[]{"始终显示", "聚焦时显示"}
                        : new String[]{"Always visible", "On focus"});

        LinearLayout homeInfoSection = addSection(content, localize("首页信息", "Home information"));
        // Java evaluates the arguments left to right, so each pair is first added to the section
        // as separate rows and then moved side by side by addRowPair.
        addRowPair(homeInfoSection, addToggleRow(homeInfoSection, "greeting",
                localize("问候语", "Greeting")), addToggleRow(homeInfoSection, "time",
                localize("时间", "Time")));
        addRowPair(homeInfoSection, addToggleRow(homeInfoSection, "date",
                localize("日期", "Date")), addToggleRow(homeInfoSection, "weather",
                localize("天气", "Weather")));
        // Kept so refreshValues can grey out the clock styles while time is hidden.
        clockStyleRow = addChoiceRow(homeInfoSection, "clock-style",
                localize("时钟样式", "Clock style"),
                QuizSettingsStore.clockStyles,
                chineseUi ? new String[]{"数字", "白色表盘", "深色表盘"}
                        : new String[]{"Digital", "Light dial", "Dark dial"});
        addRowPair(homeInfoSection, addToggleRow(homeInfoSection, "seconds",
                localize("显示秒数", "Show seconds")),
                addToggleRow(homeInfoSection, "lunar-date",
                        localize("显示农历", "Show lunar date")));
        greetingButton = host.createMenuItem(
                localize("问候语与头像", "Greeting and avatar"), "desktop", "greeting");
        greetingButton.applyTextSizes();
        greetingButton.setArrowIcon("arrow");
        greetingEditor = new GreetingDialog(
                host, prefs, hasUserName ? localize("欢迎回家", "Welcome home") : "",
                new HomeTask(this, 3));
        greetingButton.setOnClickListener(new HomeActionClickListener(this, 3));
        host.addPanelRow(homeInfoSection, greetingButton);

        ViewGroup layoutSection = addSection(content, localize("排版", "Layout"));
        LinearLayout layoutRows = host.createRow();
        layoutRows.setPadding(host.toPixels(9.6f), host.toPixels(9.6f),
                host.toPixels(9.6f), host.toPixels(9.6f));
        layoutSection.addView(layoutRows);
        classicLayoutButton = addLayoutButton(
                layoutRows, localize("经典布局", "Classic"), "classic");
        galleryLayoutButton = addLayoutButton(
                layoutRows, localize("艺术画廊", "Gallery"), "gallery");

        LinearLayout iconSection = addSection(content, localize("图标样式", "Icon style"));
        addChoiceRow(iconSection, "icon-size", localize("图标大小", "Icon size"),
                new String[]{"small", "medium", "large"},
                chineseUi ? new String[]{"小", "中", "大"}
                        : new String[]{"Small", "Medium", "Large"});
        addChoiceRow(iconSection, "icon-shape", localize("图标外形", "Icon shape"),
                new String[]{"rectangle", "square", "circle"},
                chineseUi ? new String[]{"长方形", "方形", "圆形"}
                        : new String[]{"Rectangle", "Square", "Circle"});

        LinearLayout dockSection = addSection(content, localize("Dock 外观", "Dock appearance"));
        // Dock scale runs 70–130, so the bar has 60 positions and each key press moves 5. The
        // appearance flag gives it the tag appearance-dock-scale.
        dockScaleSlider = addSliderRow(dockSection, false, "dock-scale",
                localize("Dock 栏大小", "Dock size"), 70, 130, 5, 1, true);
        // Four choices exceed the compact limit of three, and addChoiceRow locks this key.
        addChoiceRow(dockSection, "dock-limit", localize("显示应用上限", "App limit"),
                new String[]{"5", "7", "10", "12"}, new String[]{"5", "7", "10", "12"});
        SettingsRow addRow = host.createMenuItem(localize("添加 Dock 应用", "Add Dock app"), "", "dock-add");
        dockAddButton = addRow;
        addRow.applyTextSizes();
        addRow.setArrowIcon("arrow");
        addRow.setOnClickListener(new HomeActionClickListener(this, 0));
        host.addPanelRow(dockSection, addRow);
        addToggleRow(dockSection, "dock-magnify",
                localize("聚焦放大", "Focus magnification"));
        // Magnification runs 100–160 on the same step settings as dock scale; refreshValues hides
        // its row while magnification is off.
        dockMagnificationSlider = addSliderRow(dockSection, false,
                "dock-magnification", localize("放大幅度", "Magnification"),
                100, 160, 5, 1, true);
        addToggleRow(dockSection, "global-glass", localize("全局玻璃效果", "Global glass effect"));
        addToggleRow(dockSection, "dock-background", localize("Dock 背景", "Dock background"));

        LinearLayout appsSection = addSection(content, localize("应用显示", "App display"));
        addToggleRow(appsSection, "home-apps", localize("首页应用区域", "Home app area"));
        addChoiceRow(appsSection, "app-title-position",
                localize("首页应用名称", "Home app names"),
                new String[]{"hidden", "below", "top-left"},
                chineseUi ? new String[]{"不显示", "下方", "左上角"}
                        : new String[]{"Hidden", "Below", "Top left"});

        LinearLayout feedbackSection = addSection(content, localize("操作反馈", "Interaction feedback"));
        keySoundsToggle = host.createMenuItem(localize("按键音", "Key sounds"), "sound", "key-sounds");
        keySoundsToggle.applyTextSizes();
        keySoundsToggle.setOnClickListener(new HomeActionClickListener(this, 1));
        keySoundsToggle.updateState(prefs.isKeySounds());
        host.addPanelRow(feedbackSection, keySoundsToggle);
        OptionSelector soundRow = new OptionSelector(host, "key-sound-theme", localize("按键音色", "Key sound style"),
                StatusCodes.listMaterialKeys(),
                chineseUi ? StatusCodes.listMaterialLabels()
                        : new String[]{"Wood", "Digital", "Keys"},
                new SoundThemeSetting(this, 1),
                true,
                new ConfigHolder(24),
                new HomeTask(this, 0));
        soundRow.useStateColors = true;
        // If the row laid out before useStateColors was set, it is rebuilt so the flag takes
        // effect.
        if (soundRow.laidOut) soundRow.rebuild();
        optionRows.add(soundRow);
        feedbackSection.addView(soundRow,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        AdaptiveLinearLayout preview = new AdaptiveLinearLayout(this, host, 1);
        preview.setOrientation(LinearLayout.VERTICAL);
        // Top padding equals the scroll view's top padding plus its negative top margin, so the
        // preview label lines up with the first section label.
        preview.setPadding(host.toPixels(3.84f), scrollView.getPaddingTop() + scrollParams.topMargin,
                host.toPixels(3.84f), 0);
        preview.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        previewParams.leftMargin = host.toPixels(8.0f);
        settingsColumn.addView(preview, previewParams);
        previewLabel = host.createSectionLabel(localize("桌面预览", "Desktop preview"));
        preview.addView(previewLabel);
        previewFrame = new BorderedView(this, host);
        previewFrame.setBackgroundDrawable(host.createGradientBackground(
                11.52f, -16777216, -16777216, 0));
        QuietTvUtils.enableOutlineClip(previewFrame);
        preview.addView(previewFrame,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        wallpaperImage = new AspectImageView(host, 0);
        wallpaperImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Snapshot of the live home screen, scaled to 480 px wide
        HomeActivity home = HomeActivity.activeInstance.get();
        Bitmap snapshot;
        // A snapshot is taken only when a home activity exists, has loaded its catalog, is not
        // closing or destroyed, and its root has a nonzero size.
        if (home != null && home.catalogLoaded && !home.closing && !home.isDestroyed()
                && home.contentRoot.getWidth() != 0 && home.contentRoot.getHeight() != 0) {
            snapshot = Bitmap.createBitmap(480,
                    Math.max(1, Math.round(home.contentRoot.getHeight() * 480.0f / home.contentRoot.getWidth())),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(snapshot);
            // The canvas is scaled so the full-size drawing fits the bitmap. The launcher frame is
            // drawn first and the home content over it.
            canvas.scale((float) snapshot.getWidth() / home.contentRoot.getWidth(),
                    (float) snapshot.getHeight() / home.contentRoot.getHeight());
            home.launcherView.drawFrame(canvas, new Paint(Paint.FILTER_BITMAP_FLAG));
            home.homeContent.draw(canvas);
        } else {
            // Without a usable home screen the image view is given no bitmap.
            snapshot = null;
        }
        wallpaperImage.setImageBitmap(snapshot);
        previewFrame.addView(wallpaperImage,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        previewStatus = new PreviewFeedbackView(host);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = host.toPixels(12.0f);
        preview.addView(previewStatus, statusParams);
        statusText = host.createDimmedText("", 12);
        statusText.setTextColor(0xffffffff);
        statusText.setVisibility(View.GONE);
        preview.addView(statusText);

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        watchLayout();
        HomeTask focusRunnable = new HomeTask(this, 1);
        // Initial focus runs on the next frame if the host has already reported content; otherwise
        // it waits as the host's draw callback.
        if (host.contentReported) {
            host.rootFrame.post(focusRunnable);
        } else {
            host.drawCallback = focusRunnable;
        }
        LinearLayout panelRoot = rootLayout;
        // The page name and first-draw action are set only once, while the host has reported
        // nothing and has no pending action.
        if (!host.contentReported && host.pendingAction == null) {
            host.pageName = "desktop_settings";
            host.pendingAction = QuietTvUtils.addDrawListener(panelRoot, new DispatchRunnable(host, panelRoot, 29));
        }
        // Restoring a saved state rebuilds every open dialog and draft, then returns before the
        // launching intent's entry extras are read.
        if (savedState != null) {
            focusTag = savedState.getString("focus");
            scrollOffset = savedState.getInt("scroll");
            GreetingDialog greeting = greetingEditor;
            if (savedState.getBoolean("greeting-editor")) {
                greeting.show();
                // The base text falls back to the stored greeting when the Bundle lacks it.
                greeting.baseText = savedState.getString("greeting-base-text", greeting.settings.getGreetingText(""));
                greeting.greetingEnabled = savedState.getBoolean("greeting-draft-enabled");
                AvatarStore avatars = greeting.avatarStore;
                String avatarName = savedState.getString("greeting-draft-avatar", "");
                File avatar;
                // The saved avatar name is accepted only if the avatar store validates it, and it
                // is kept only if that file still exists.
                if (AvatarStore.isValidFileName(avatarName)) {
                    avatar = new File(avatars.directory, avatarName);
                } else {
                    avatar = null;
                }
                greeting.avatarFile = avatar == null || !avatar.isFile() ? null : avatar;
                greeting.avatarEnabled = savedState.getBoolean("greeting-draft-avatar-enabled");
                // Input filters are removed while the saved draft is written back, so filtering
                // does not alter it, and then reinstated.
                InputFilter[] filters = greeting.inputField.getFilters();
                greeting.inputField.setFilters(new InputFilter[0]);
                greeting.inputField.setText(savedState.getString("greeting-draft-text", ""));
                greeting.inputField.setFilters(filters);
                greeting.refreshState();
                greeting.pendingFocus = savedState.getString("greeting-draft-focus");
            }
            appPicker.restoreState(savedState);
            ScreensaverPanel saver = screensaverSettings;
            saver.selectedMedia = savedState.getString("saver-media-candidate", "");
            // A saved screensaver candidate that is no longer in the media catalog is dropped.
            if (saver.mediaRegistry.copyCatalog().findEntry(saver.selectedMedia) == null) {
                saver.selectedMedia = "";
            }
            saver.changed = savedState.getBoolean("saver-library-open");
            MediaLibraryPanel mediaPanel = saver.mediaPanel;
            if (mediaPanel != null) {
                mediaPanel.restoreState(savedState);
            }
            saver.refreshVisibility();
            WallpaperSettings wallpaper = wallpaperSettings;
            // Missing wallpaper keys keep the controller's current mode and candidate; day/night
            // defaults to true.
            wallpaper.selectedMode = savedState.getString("wall-mode", wallpaper.selectedMode);
            wallpaper.selectedId = savedState.getString("wall-candidate", wallpaper.selectedId);
            wallpaper.customIntervalText = savedState.getString("wall-interval", "");
            wallpaper.intervalEdited = savedState.getBoolean("wall-custom");
            wallpaper.initialized = savedState.getBoolean("wall-touched");
            wallpaper.mediaApplied = savedState.getBoolean("wall-library");
            wallpaper.dayMode = savedState.getBoolean("wall-day-night", true);
            wallpaper.errorMessage = savedState.getString("wall-error", "");
            wallpaper.backgroundView.restoreState(savedState);
            wallpaper.refreshView();
            if (savedState.getBoolean("wall-daily-details")) {
                wallpaper.showDetailsDialog();
            }
            displaySettings.restoreState(savedState);
            MediaImportDialog importer = mediaImporter;
            SettingsRouter renderer = new SettingsRouter(this);
            Bundle importState = savedState.getBundle("desktop-media-import");
            // This nested Bundle exists only if the importer dialog was open when state was saved.
            if (importState != null) {
                importer.server = renderer;
                importer.sourceType = importState.getString("source", "phone");
                importer.mediaType = importState.getString("type", "image");
                importer.fileName = importState.getString("name", "");
                importer.nameEdited = importState.getBoolean("name-dirty");
                importer.mode = importState.getString("target", "screensaver");
                importer.noticeText = importState.getString("notice", "");
                importer.sessionExpired = importState.getBoolean("expired");
                importer.selectedId = importState.getString("saved-id", "");
                // Received ids are kept only if the wallpaper catalog still contains them.
                importer.savedIds.clear();
                ArrayList<String> receivedIds = importState.getStringArrayList("received-ids");
                if (receivedIds != null) {
                    for (String id : receivedIds) {
                        if (WallpaperStore.getInstance(importer.activity).copyCatalog().findEntry(id) != null) {
                            importer.savedIds.add(id);
                        }
                    }
                }
                HostActivity importActivity = importer.activity;
                importer.pickerOpened = importState.getBoolean("browsing");
                String boundaryPath = importState.getString("boundary", "");
                String folderPath = importState.getString("folder", "");
                importer.pickedFile = null;
                importer.localFile = null;
                // A folder is restored only when both paths are present, the boundary matches a
                // current storage root, and the folder is the boundary or lies beneath it. The
                // separator check rejects /mnt/usbx for a boundary of /mnt/usb.
                if (!boundaryPath.isEmpty() && !folderPath.isEmpty()) {
                    try {
                        File boundary = new File(boundaryPath).getCanonicalFile();
                        File folder = new File(folderPath).getCanonicalFile();
                        ArrayList<FileEntry> roots = StorageFiles.listStorageRoots(importActivity,
                                importer.sourceType.equals("usb"));
                        // Only restore a folder that still lies inside a known storage root
                        for (FileEntry root : roots) {
                            if (boundary.equals(root.file.getCanonicalFile())
                                    && (folder.equals(boundary)
                                    || folder.getPath().startsWith(boundary.getPath() + File.separator))) {
                                importer.localFile = boundary;
                                importer.pickedFile = folder;
                                break;
                            }
                        }
                    } catch (IOException | SecurityException error) {
                        // A failure to resolve either path leaves both files null and shows a
                        // choose-again notice.
                        importer.noticeText = importActivity.selectByMode("原目录无法读取，请重新选择文件",
                                "Previous folder unavailable. Choose a file again.");
                    }
                }
                if (importState.containsKey("draft-id")) {
                    try {
                        // A saved draft is rebuilt from the Bundle; if its id is in the catalog,
                        // the selected id follows it.
                        importer.selectedMedia = MediaDraft.fromBundle(importer.activity, importState);
                        ThemeInfo entry = WallpaperStore.getInstance(importer.activity).copyCatalog()
                                .findEntry((String) importer.selectedMedia.draftId);
                        if (entry != null) {
                            importer.selectedId = entry.themeId;
                        }
                    } catch (IOException error) {
                        importer.noticeText = importer.errorMessage(error);
                    }
                }
                // Cleared so onPanelPause treats the draft as unsaved until the next
                // onPanelCreate.
                importer.stateSaved = false;
                importer.rebuildViews();
                // A phone-source session that had not expired restarts its QR server.
                if (importer.sourceType.equals("phone") && !importer.sessionExpired) {
                    importer.startQrServer();
                }
                String focus = importState.getString("focus", "");
                // Focus on a picker entry or on the parent entry is held until the picker
                // rebuilds.
                if (importer.pickerOpened && (focus.startsWith("import-entry-") || focus.equals("import-parent"))) {
                    importer.pendingFocus = focus;
                    importer.pickerPending = true;
                }
                importer.dialog.root.post(new DispatchTask(importer, focus, importState, 22));
            }
            return;
        }
        Intent intent = activity.getIntent();
        // Opening from the background entry shows the media picker in fixed or rotation modes and
        // focuses it. Otherwise it focuses the mode row; the clock entry focuses the time toggle.
        if (intent.getBooleanExtra("desktop-background-entry", false)) {
            wallpaperSettings.mediaApplied = wallpaperSettings.selectedMode.equals("fixed")
                    || wallpaperSettings.selectedMode.equals("rotation");
            if (wallpaperSettings.mediaApplied) {
                wallpaperSettings.backgroundView.rebuild();
            }
            wallpaperSettings.refreshView();
            focusTag = wallpaperSettings.mediaApplied
                    ? "wall-picker" : "appearance-wall-mode";
        } else if (intent.getBooleanExtra("desktop-clock-entry", false)) {
            focusTag = "display-time";
        }
    }

    @Override
    public final void onPanelCreate(Bundle outState) {
        // Slider editing ends first so its draft is settled, and focus and scroll are captured
        // before they are written out.
        dismissSlider();
        saveFocusState();
        outState.putString("focus", focusTag);
        outState.putInt("scroll", scrollOffset);
        GreetingDialog greeting = greetingEditor;
        // The greeting draft is saved only while its dialog is open and not closing; focus
        // defaults to the greeting toggle tag.
        if (greeting.dialog != null && !greeting.closing) {
            outState.putString("greeting-base-text", greeting.baseText);
            File avatar = greeting.avatarFile;
            outState.putString("greeting-draft-avatar", avatar == null ? "" : avatar.getName());
            outState.putBoolean("greeting-draft-avatar-enabled", greeting.avatarEnabled);
            outState.putBoolean("greeting-editor", true);
            outState.putBoolean("greeting-draft-enabled", greeting.greetingEnabled);
            outState.putString("greeting-draft-text", greeting.inputField.getText().toString());
            View focused = greeting.dialog.dialog.getCurrentFocus();
            outState.putString("greeting-draft-focus",
                    focused != null && focused.getTag() instanceof String ? (String) focused.getTag()
                            : "greeting-toggle");
        }
        appPicker.saveState(outState);
        ScreensaverPanel saver = screensaverSettings;
        outState.putString("saver-media-candidate", saver.selectedMedia);
        outState.putBoolean("saver-library-open", saver.changed);
        MediaLibraryPanel mediaPanel = saver.mediaPanel;
        if (mediaPanel != null) {
            mediaPanel.saveState(outState);
        }
        WallpaperSettings wallpaper = wallpaperSettings;
        outState.putString("wall-mode", wallpaper.selectedMode);
        outState.putString("wall-candidate", wallpaper.selectedId);
        outState.putString("wall-interval", wallpaper.customIntervalText);
        outState.putBoolean("wall-custom", wallpaper.intervalEdited);
        outState.putBoolean("wall-touched", wallpaper.initialized);
        outState.putBoolean("wall-library", wallpaper.mediaApplied);
        outState.putBoolean("wall-day-night", wallpaper.dayMode);
        outState.putString("wall-error", wallpaper.errorMessage);
        outState.putBoolean("wall-daily-details", wallpaper.detailsDialog != null);
        wallpaper.backgroundView.saveState(outState);
        displaySettings.saveState(outState);
        MediaImportDialog importer = mediaImporter;
        // Import state is written only while its dialog exists; readNameField first pulls the
        // current name from the field.
        if (importer.dialog == null) {
            return;
        }
        importer.readNameField();
        Bundle importState = new Bundle();
        importState.putString("source", importer.sourceType);
        importState.putString("type", importer.mediaType);
        importState.putString("name", importer.fileName);
        importState.putBoolean("name-dirty", importer.nameEdited);
        importState.putString("target", importer.mode);
        importState.putString("notice", importer.noticeText);
        importState.putBoolean("expired", importer.sessionExpired);
        importState.putString("saved-id", importer.selectedId);
        importState.putStringArrayList("received-ids", new ArrayList<>(importer.savedIds));
        importState.putBoolean("browsing", importer.pickerOpened);
        File boundary = importer.localFile;
        if (boundary != null) {
            importState.putString("boundary", boundary.getPath());
        }
        File folder = importer.pickedFile;
        if (folder != null) {
            importState.putString("folder", folder.getPath());
        }
        MediaDraft draft = importer.selectedMedia;
        if (draft != null) {
            draft.saveState(importState);
        }
        View focused = importer.dialog.dialog.getCurrentFocus();
        if (focused != null && focused.getTag() instanceof String) {
            importState.putString("focus", (String) focused.getTag());
        }
        // Scroll is divided by uiScale so it is stored independently of the UI scale.
        importState.putFloat("scroll", importer.dialog.scrollView.getScrollY() / importer.activity.uiScale);
        outState.putBundle("desktop-media-import", importState);
        // Tells onPanelPause the draft is kept in the Bundle, so it is not handed off as unsaved.
        importer.stateSaved = true;
    }

    @Override
    public final void onPanelRefresh() {
        // Marks the panel active and visible first, because attachPreview and refreshValues check
        // these flags.
        active = visible = true;
        MediaImportDialog importer = mediaImporter;
        importer.stateSaved = false;
        // The phone QR server is started only when no session is running; an open file picker is
        // rebuilt instead.
        if (importer.dialog != null && importer.sourceType.equals("phone")
                && !importer.sessionExpired && importer.session == null) {
            importer.startQrServer();
        } else if (importer.dialog != null && importer.pickerOpened) {
            importer.rebuildViews();
        }
        WeatherSettingsSheet sheet = displaySettings;
        sheet.locationWanted = true;
        SheetDialog sheetDialog = sheet.dialog;
        if (sheetDialog != null) {
            sheetDialog.dialog.show();
            sheet.rebuild();
        }
        sheet.syncLocation();
        WallpaperSettings wallpaper = wallpaperSettings;
        // pendingUpdate keeps the component listener from being added twice; onPanelPause and
        // onPanelDestroy clear it when they remove the listener.
        if (!wallpaper.pendingUpdate) {
            wallpaper.pendingUpdate = true;
            ComponentManager.getInstance(wallpaper.activity).addListener(wallpaper.refreshTask);
        }
        WallpaperStore store = wallpaper.store;
        Runnable listener = wallpaper.fetchListener;
        // The fetch listener is added under the store's lock and removed the same way in
        // onPanelPause and onPanelDestroy.
        synchronized (store) {
            store.fetchListeners.add(listener);
        }
        DailyWallpaperController loader = wallpaper.loader;
        loader.active = true;
        loader.refresh();
        loader.scheduleRefresh();
        wallpaper.refreshView();
        PairingManager.getInstance(activity).addObserver(refreshTask);
        PairingManager notifier = PairingManager.getInstance(activity);
        notifier.addCacheListener(timeChangeTask);
        timeChangeTask.run();
        // Listening on the desktop-settings and weather files sends their changes through
        // onSharedPreferenceChanged; onPanelDestroy unregisters both.
        getSharedPreferences("desktop-settings", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
        getSharedPreferences("weather", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
        // The preview is attached before onFocusChanged so the focus pass can set its mode, and
        // refreshValues then redraws it with current values.
        attachPreview();
        screensaverSettings.refreshVisibility();
        onFocusChanged(activity.getCurrentFocus());
        refreshValues();
        settingsScroll.post(new HomeTask(this, 7));
        GreetingDialog greeting = greetingEditor;
        SheetDialog dialog = greeting.dialog;
        if (dialog == null) return;
        View root = dialog.contentLayout;
        String tag = greeting.pendingFocus;
        // Restores the greeting dialog's saved focus tag, falling back to its toggle if that view
        // is missing, disabled or not shown.
        View target = root.findViewWithTag(tag == null ? "greeting-toggle" : tag);
        if (target == null || !target.isEnabled() || !target.isShown()) {
            target = greeting.greetingToggle;
        }
        target.requestFocusFromTouch();
    }

    @Override
    public final void onPanelPause() {
        // Layout watching stops here; watchLayout can create a new watcher once layoutWatcher is
        // null.
        settingsScroll.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        if (layoutWatcher != null) {
            layoutWatcher.cancel();
            layoutWatcher = null;
        }
        if (desktopPreview != null) {
            HomePreview preview = desktopPreview;
            // Preview teardown marks it destroyed, drops its callback, stops rendering, bumps its
            // generation, stops its worker and clears its grid and dock views.
            preview.destroyed = true;
            preview.pendingCallback = null;
            preview.overlay.setVisibility(View.GONE);
            preview.getViewTreeObserver().removeOnPreDrawListener(preview.preDrawListener);
            preview.stopPreview();
            preview.previewController.release();
            preview.generation++;
            preview.worker.shutdownNow();
            preview.currentModel = null;
            preview.gridLayout.removeAllViews();
            preview.dockLayout.removeAllViews();
        }
        if (wallpaperPreview != null) {
            WeatherView saverPreview = wallpaperPreview;
            saverPreview.detach();
            saverPreview.hidden = true;
            // The screensaver preview stops its executor, disables its video, releases any weather
            // overlay and clears its background drawable.
            saverPreview.executor.shutdownNow();
            saverPreview.videoView.disable();
            WallpaperTextureView overlay = saverPreview.weatherOverlay;
            if (overlay != null) overlay.release();
            saverPreview.background.setImageDrawable(null);
        }
        MediaLibraryPanel mediaPanel = screensaverSettings.mediaPanel;
        if (mediaPanel != null) mediaPanel.release();
        WallpaperSettings wallpaper = wallpaperSettings;
        WallpaperStore store = wallpaper.store;
        Runnable listener = wallpaper.fetchListener;
        synchronized (store) {
            store.fetchListeners.remove(listener);
        }
        wallpaper.container.removeCallbacks(wallpaper.pendingRefresh);
        if (wallpaper.pendingUpdate) {
            wallpaper.pendingUpdate = false;
            ComponentManager manager = ComponentManager.getInstance(wallpaper.activity);
            StateUpdater updater = wallpaper.refreshTask;
            manager.listeners.remove(updater);
        }
        // The wallpaper controller is locked, its save counter bumped, its details dialog
        // dismissed without running the dismiss listener, and its loader stopped.
        wallpaper.locked = true;
        wallpaper.saveCounter++;
        SheetDialog details = wallpaper.detailsDialog;
        if (details != null) {
            details.dialog.setOnDismissListener(null);
            wallpaper.detailsDialog.dialog.dismiss();
            wallpaper.detailsDialog = null;
        }
        DailyWallpaperController loader = wallpaper.loader;
        loader.stop();
        loader.executor.shutdownNow();
        loader.mainHandler.removeCallbacksAndMessages(null);
        wallpaper.backgroundView.release();
        displaySettings.destroy();
        MediaImportDialog importer = mediaImporter;
        importer.destroyed = true;
        importer.resetSession();
        SheetDialog importDialog = importer.dialog;
        if (importDialog != null) {
            importDialog.dialog.setOnDismissListener(null);
            importer.dialog.dialog.dismiss();
            importer.dialog = null;
        }
        // A draft not saved into a Bundle is handed to the executor as a TaskRunner. shutdown
        // still lets that queued task run while refusing new ones.
        if (!importer.stateSaved) {
            MediaDraft draft = importer.selectedMedia;
            if (draft != null) {
                importer.executor.execute(new TaskRunner(19, draft));
            }
        }
        importer.selectedMedia = null;
        importer.executor.shutdown();
        GreetingDialog greeting = greetingEditor;
        greeting.destroyed = true;
        UploadController avatarLoader = greeting.avatarLoader;
        avatarLoader.hideOverlay();
        avatarLoader.executor.shutdown();
        SheetDialog greetingDialog = greeting.dialog;
        if (greetingDialog != null) greetingDialog.dialog.dismiss();
        greeting.cancelPending(false);
        greeting.executor.shutdown();
        // The picker is flagged as dismissing, and its dialog is closed with the dismiss listener
        // removed first so that listener does not run.
        appPicker.dismissing = true;
        appPicker.worker.shutdown();
        SheetDialog pickerDialog = appPicker.dialog;
        if (pickerDialog != null) {
            pickerDialog.dialog.setOnDismissListener(null);
            appPicker.dialog.dialog.dismiss();
            appPicker.dialog = null;
        }
    }

    @Override
    public final void onPanelDestroy() {
        // Clearing visible stops attachPreview from rebuilding anything, and the status spinner is
        // stopped.
        visible = false;
        PreviewFeedbackView status = previewStatus;
        if (status != null) {
            status.attached = false;
            status.syncSpinner.setSpinning(false);
        }
        MediaImportDialog importer = mediaImporter;
        importer.readNameField();
        // Unless a file was chosen, the upload session is reset and its code and URL are cleared.
        if (!importer.fileSelected) {
            importer.resetSession();
            importer.uploadCode = "";
            importer.uploadUrl = "";
        }
        displaySettings.hide();
        WallpaperSettings wallpaper = wallpaperSettings;
        WallpaperStore store = wallpaper.store;
        Runnable listener = wallpaper.fetchListener;
        synchronized (store) {
            store.fetchListeners.remove(listener);
        }
        wallpaper.container.removeCallbacks(wallpaper.pendingRefresh);
        if (wallpaper.pendingUpdate) {
            wallpaper.pendingUpdate = false;
            ComponentManager manager = ComponentManager.getInstance(wallpaper.activity);
            StateUpdater updater = wallpaper.refreshTask;
            manager.listeners.remove(updater);
        }
        // applyValue(false) on each selector discards unsaved choices, so the wallpaper section
        // reopens from stored settings.
        wallpaper.modeSelector.applyValue(false);
        wallpaper.intervalSelector.applyValue(false);
        wallpaper.dailySourceSelector.applyValue(false);
        wallpaper.previewMode = "";
        wallpaper.saveCounter++;
        wallpaper.saving = false;
        wallpaper.loader.stop();
        PairingManager.getInstance(activity).removeObserver(refreshTask);
        PairingManager notifier = PairingManager.getInstance(activity);
        notifier.removeCacheListener(timeChangeTask);
        if (wallpaperPreview != null) wallpaperPreview.detach();
        ScreensaverPanel saver = screensaverSettings;
        OptionSelector[] saverRows = {saver.contentOption, saver.saverWaitOption,
                saver.clockPositionOption, saver.weatherPositionOption,
                saver.analogStyleOption, saver.digitalLayoutOption};
        // Screensaver selectors are reverted and the panel's four filters and override key are
        // emptied.
        for (OptionSelector row : saverRows) {
            if (row != null) row.applyValue(false);
        }
        saver.layoutFilter = "";
        saver.styleFilter = "";
        saver.positionFilter = "";
        saver.clockFilter = "";
        saver.overrideKey = "";
        dismissSlider();
        for (OptionSelector row : optionRows) row.applyValue(false);
        // Focus and scroll are captured after drafts are reverted, for the next onPanelShow.
        saveFocusState();
        getSharedPreferences("desktop-settings", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        getSharedPreferences("weather", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        // Drops any queued refresh, since the preference listeners that post it are now gone.
        mainHandler.removeCallbacks(refreshTask);
        if (desktopPreview != null) desktopPreview.stopPreview();
        GreetingDialog greeting = greetingEditor;
        greeting.avatarLoader.hideOverlay();
        greeting.closeDialog(false);
        greeting.cancelPending(false);
        active = false;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences settings, String key) {
        // Home-app visibility changes refresh the preview directly, but only when it is attached
        // and laid out.
        if (desktopPreview != null
                && ("show-home-apps".equals(key) || "show-watch-tv".equals(key))
                && desktopPreview.attached && desktopPreview.getWidth() > 0) {
            desktopPreview.refreshPreview();
        }
        // Removing before posting coalesces bursts of changes: several keys written together leave
        // at most one refresh queued.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
    }

    @Override
    public final void onLevelChanged(int requestCode) {
        MediaImportDialog importer = mediaImporter;
        // One request code reopens the importer's file picker; another re-reads location for the
        // weather sheet, but only while its dialog is open and location is wanted.
        if (requestCode == 7315 && importer.dialog != null) {
            importer.pickerOpened = true;
            importer.rebuildViews();
        }
        WeatherSettingsSheet sheet = displaySettings;
        if (requestCode == 7431 && sheet.dialog != null && sheet.locationWanted) {
            sheet.syncLocation();
            sheet.refreshRows();
        }
    }

    // ===== Helpers =====

    public final OptionSelector addChoiceRow(LinearLayout rootColumn, String key, String title,
                                             String[] values, String[] labels) {
        // Three choices or fewer use the compact layout. Icon size, with three values, is compact;
        // dock limit, with four, is not.
        boolean compactChoices = values.length <= 3;
        OptionSelector selector = new OptionSelector(activity, key, title, values, labels,
                new PrefOption(key, prefs),
                compactChoices,
                new StoreAdapter(this, 0), new HomeTask(this, 0));
        // Choice rows notify on save, and the dock limit row is locked.
        selector.notifyOnSave = true;
        if ("dock-limit".equals(key)) selector.locked = true;
        optionRows.add(selector);
        rootColumn.addView(selector, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return selector;
    }

    /** Ends editing of the active slider, if any. */
    public final void dismissSlider() {
        if (activeSlider != null) activeSlider.stop();
    }

    /** Closes the innermost open selection or editor; returns true when the back key was used up. */
    public final boolean consumeBack() {
        if (wallpaperSectionFocused) {
            WallpaperSettings wallpaper = wallpaperSettings;
            // Selector drafts are committed first; if any selector had changes, that alone uses up
            // the back press.
            if (wallpaper.modeSelector.commitIfChanged()
                    || wallpaper.intervalSelector.commitIfChanged()
                    || wallpaper.dailySourceSelector.commitIfChanged()) {
                return true;
            }
            // A running save is cancelled but does not by itself consume back, so the checks below
            // still run.
            if (wallpaper.saving) {
                wallpaper.saveCounter++;
                wallpaper.saving = false;
                wallpaper.loader.cancel();
            }
            // An open media picker is closed and focus returns to the picker row.
            if (wallpaper.mediaApplied) {
                wallpaper.mediaApplied = false;
                wallpaper.refreshView();
                wallpaper.pickerRow.requestFocusFromTouch();
                return true;
            }
            // Unsaved wallpaper changes are reverted from stored settings and the preview is
            // redrawn.
            if (wallpaper.initialized && wallpaper.hasChanges()) {
                wallpaper.loadSettings();
                wallpaper.refreshView();
                wallpaper.updatePreview();
                return true;
            }
        }
        if (screensaverFocused) {
            ScreensaverPanel saver = screensaverSettings;
            OptionSelector[] rows = {saver.contentOption,
                    saver.saverWaitOption, saver.clockPositionOption,
                    saver.weatherPositionOption, saver.analogStyleOption,
                    saver.digitalLayoutOption};
            for (OptionSelector row : rows) {
                // Screensaver rows are checked in the same order as updateStatus; the first with
                // changes is committed.
                if (row != null && row.commitIfChanged()) return true;
            }
            // An open screensaver library is closed, then any pending media choice is cleared;
            // each counts as one back press.
            if (saver.changed) {
                saver.changed = false;
                saver.refreshPanel();
                saver.refreshVisibility();
                saver.mediaRow.requestFocusFromTouch();
                return true;
            }
            if (!saver.selectedMedia.isEmpty()) {
                saver.selectedMedia = "";
                saver.refreshVisibility();
                saver.updatePreview();
                return true;
            }
        }
        // If nothing section-specific applied, the first general option row with changes is
        // committed; false means back is still unused.
        for (OptionSelector row : optionRows) {
            if (row.commitIfChanged()) return true;
        }
        return false;
    }
}
