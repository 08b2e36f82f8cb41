/*
 * Builds and runs a page for picking an installed app and browsing replacement icons from an icon
 * library, filtered by the style, shape and form chosen in toolbar dropdowns. onPanelInit restores
 * the saved selection and builds the toolbar, six-column grid and status line. onPanelRefresh
 * registers the library and pairing listeners and queues a load. reloadIcons narrows the library
 * to the current choices and keeps or picks a selected icon. The busy and pendingReplace flags
 * gate every control through updateButtonStates, and teardown cancels pending downloads and bumps
 * loadGeneration and refreshToken, so values captured by earlier tasks no longer match.
 */
package app.ui;

import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ScreenOffReceiver;
import app.core.TaskRunnable;
import app.graphics.DrawableTint;
import compat.IconLoader;
import app.action.ActionWrapper;

import home.quiet.tv.AppManagementActivity;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BatchModePanel extends AppManagementPanel {
    /**
     * Shape dropdown labels; refreshLabels indexes them by position in IconPackManifest.shapes, so
     * both arrays must keep the same order and length.
     */
    public static final String[] SHAPE_LABELS_ZH = { "圆角矩形", "圆形", "圆角正方形" };
    public static final String[] SHAPE_LABELS_EN = { "Rounded rectangle", "Circle", "Rounded square" };
    /**
     * Form dropdown labels, indexed the same way by position in IconPackManifest.labelModes.
     */
    public static final String[] FORM_LABELS_ZH = { "文字＋图标", "纯图标", "透明背景" };
    public static final String[] FORM_LABELS_EN = { "Text + icon", "Icon only", "Transparent" };

    /**
     * Consulted by updateButtonStates to decide whether the selected package has a cover to
     * restore.
     */
    public final CoverStore settings;
    public final AppManagementActivity activity3;
    public final BitmapLruCache packageStore;

    // live panel state
    public volatile boolean destroyed;
    /**
     * Single-threaded, so loads queued by scheduleLoad run one after another in submission order.
     */
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Like singleExecutor, this pool is shut down only in onPanelPause, after which it accepts no
     * new work.
     */
    public final ExecutorService workerPool = Executors.newFixedThreadPool(2);
    /**
     * Backed by a ConcurrentHashMap, so iterating in cancelPendingTasks does not throw if another
     * thread adds or removes a handle meanwhile.
     */
    public final Set pendingTasks = Collections.newSetFromMap(new ConcurrentHashMap<DownloadHandle, Boolean>());
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * While true, onKeyDown swallows navigation keys, handleBack ignores Back and
     * updateButtonStates disables every control.
     */
    public boolean busy;
    /**
     * Also disables Refresh and holds back restoreFocusIfPending.
     */
    public boolean pendingReplace;
    /**
     * Requests a deferred reload, which restoreFocusIfPending carries out once the page is idle
     * and then clears.
     */
    public boolean pendingRestore;

    // app/icon selection state
    public final ArrayList installedApps = new ArrayList();
    /**
     * Matched against installedApps by findSelectedApp; a package not in that list disables
     * Restore and Upload.
     */
    public String selectedPackage = "";
    /**
     * Id of the chosen IconSet; reloadIcons clears it to empty when the filtered list is empty.
     */
    public String selectedIcon = "";

    // composition state
    public String selectedStyle = "apple";
    public String selectedShape = "rectangle";
    /**
     * Must be one of IconPackManifest.modesForShape(selectedShape); otherwise refreshLabels falls
     * back to the first allowed mode.
     */
    public String selectedForm = "icon";

    public IconPackManifest library;
    /**
     * Filtered icons the grid currently shows; reloadIcons replaces it as a whole list.
     */
    public List icons = Collections.EMPTY_LIST;
    /**
     * Incremented by each scheduleLoad and by both teardown methods; each load task receives the
     * new value, which can later be compared with this field.
     */
    public volatile int loadGeneration;
    /**
     * Incremented by reloadIcons and by both teardown methods, so a value read before one of those
     * calls no longer matches.
     */
    public volatile int refreshToken;

    // UI widgets
    public RecyclerView iconGrid;
    public AppListAdapter iconAdapter;
    public TextView emptyView;
    public TextView statusView;
    public AlphaFadeView restoreButton;
    public AlphaFadeView batchButton;
    public AlphaFadeView uploadButton;
    public AlphaFadeView refreshButton;
    /**
     * The four dropdown buttons in toolbar order: index 0 is the target app, 1 style, 2 shape and
     * 3 form; refreshLabels, showMenuFor and updateButtonStates rely on these positions.
     */
    public final ArrayList choiceButtons = new ArrayList();
    /**
     * Every toolbar button in creation order; each button's key listener is given its index in
     * this list.
     */
    public final ArrayList focusableViews = new ArrayList();

    // dialogs
    public SheetDialog optionsPopup;
    public PopupWindow dropdownWindow;
    public AppActionDialog uploadDialog;
    public BatchIconDialog batchTask;
    public AvatarUploadSession uploadSession;

    /**
     * Tag of the last focused view inside the page, restored by onPanelShow and written to the
     * bundle.
     */
    public String focusTag = "icons-target";

    /**
     * First visible grid position, captured by saveFocusState and reset to 0 when refreshLabels
     * changes the style.
     */
    public int scrollPosition;

    /**
     * Tag of the selected icon's grid item, of the form icon-item-<id>, which focusCurrentItem
     * uses to find its position.
     */
    public String currentItemTag = "";

    public String statusText = "";

    /**
     * Variants 0 and 1 are registered with IconLibrary and PairingManager in onPanelRefresh and
     * removed on teardown; the same instances must be used for both calls so that removal matches.
     */
    public final IconActionRunner installListener = new IconActionRunner(this, 0);
    public final IconActionRunner refreshListener = new IconActionRunner(this, 1);
    /**
     * Registered in onPanelInit for package add, remove and change broadcasts, and unregistered in
     * onPanelPause.
     */
    public final ScreenOffReceiver packageReceiver = new ScreenOffReceiver(17, this);

    /**
     * Resolves the shared singletons once; activity3 is the same activity and is passed to the
     * IconLibrary lookups.
     */
    public BatchModePanel(AppManagementActivity activity) {
        super(activity);
        settings = CoverStore.getInstance(activity);
        activity3 = activity;
        packageStore = IconLibrary.getInstance(activity).memoryCache;
    }

    // ---- List keys and panel session ----

    public final void updateButtonStates() {
        // Returns early until onPanelInit has built the toolbar.
        if (restoreButton == null) return;
        boolean hadFocusInit = restoreButton.isFocused(); // capture focus state before changes
        AppEntry selectedApp = findSelectedApp();
        // Restore needs an idle page, a selected app found in installedApps and a stored cover for
        // that package.
        restoreButton.setEnabled(!busy && selectedApp != null && settings.hasCover(selectedPackage));
        // All four dropdowns follow busy first, and the style dropdown is then narrowed to also
        // need a loaded library with at least one style, so this order matters.
        for (Object button : choiceButtons) ((Button) button).setEnabled(!busy);
        ((Button) choiceButtons.get(1)).setEnabled(!busy && library != null && !library.styles.isEmpty());
        refreshButton.setEnabled(!busy && !pendingReplace);
        batchButton.setEnabled(!busy);
        uploadButton.setEnabled(!busy && findSelectedApp() != null);
        iconGrid.setEnabled(!busy);
        // A disabled view cannot usefully keep focus, so if Restore had focus and just became
        // disabled, focus moves to the current grid item, but only while the page is active.
        if (hadFocusInit && !restoreButton.isEnabled() && active) focusCurrentItem();
    }

    /**
     * Rebuilds the visible list from the library in two passes: first it keeps icons whose style
     * equals selectedStyle, then those allowed for the current shape and form.
     */
    public final void reloadIcons() {
        // Pending downloads belong to the old list, so they are cancelled and refreshToken is
        // bumped before the list changes.
        cancelPendingTasks();
        refreshToken++;
        List next;
        if (library == null) {
            // No library yet means an empty grid.
            next = Collections.EMPTY_LIST;
        } else {
            List styleIcons = new ArrayList();
            for (Object item : library.icons) {
                IconSet icon = (IconSet) item;
                if (icon.style.equals(selectedStyle)) {
                    styleIcons.add(icon);
                }
            }
            List matching = new ArrayList();
            for (Object item : styleIcons) {
                IconSet icon = (IconSet) item;
                if (icon.isAllowed(selectedShape, selectedForm)) {
                    matching.add(icon);
                }
            }
            next = matching;
        }
        icons = next;
        iconAdapter.notifyDataSetChanged();
        // The empty view covers the grid only when nothing matches.
        emptyView.setVisibility(icons.isEmpty() ? View.VISIBLE : View.GONE);
        // The message tells a loaded library with no icons at all apart from a combination that
        // filters everything out; with no library the second message is shown.
        emptyView.setText(localize(library != null && library.icons.isEmpty()
                ? "图标素材待接入" : "此组合暂无图标",
                library != null && library.icons.isEmpty()
                ? "Icon artwork will be added in the next stage"
                : "No artwork for these options"));
        // Keep the previously selected icon if it is still listed, else take the first one.
        IconSet selected = null;
        // The loop does not stop at the first match, so if two icons share the id, the later one
        // wins.
        for (Object item : icons) {
            IconSet icon = (IconSet) item;
            if (icon.id.equals(selectedIcon)) {
                selected = icon;
            }
        }
        // Example: if selectedIcon is "a" and the new list is [b, c], then b becomes selected.
        if (selected == null && !icons.isEmpty()) {
            selected = (IconSet) icons.get(0);
        }
        if (selected != null) {
            selectIcon(selected);
        } else {
            // Nothing to select, so the id is cleared.
            selectedIcon = "";
        }
        updateButtonStates();
    }

    public final void focusCurrentItem() {
        // A negative position from findIconPosition falls back to item 0.
        focusItemAt(Math.max(0, iconAdapter.findIconPosition(currentItemTag)));
    }

    /**
     * Focuses the grid item at position, clamped to the last icon; with 10 icons, position 15
     * focuses index 9.
     */
    public final void focusItemAt(int position) {
        if (icons.isEmpty()) return;
        int targetPosition = Math.min(position, icons.size() - 1);
        RecyclerView.ViewHolder holder = iconGrid.findViewHolderForAdapterPosition(targetPosition);
        // A holder exists only if that row is laid out; otherwise the grid scrolls to it and an
        // AppListTask carrying the position is posted to run later on the UI thread.
        if (holder != null) {
            holder.itemView.requestFocus();
            return;
        }
        iconGrid.scrollToPosition(targetPosition);
        iconGrid.post(new AppListTask(this, targetPosition, 1));
    }

    public final void scheduleLoad() {
        // The pre-increment hands the task the new generation; teardown increments the field
        // again, so this value stops matching.
        int generation = ++loadGeneration;
        singleExecutor.execute(new AppListTask(this, generation, 0));
    }

    /**
     * Opens a dropdown of labels under anchor with the entry at selected checked and focused;
     * picking entry i hands i to result through a TaskRunnable that also holds the popup.
     */
    public final void showOptionsMenu(Button anchor, String[] labels, int selected,
                                      IndexListener result) {
        // Only one dropdown at a time: an open one is dismissed first.
        if (dropdownWindow != null) {
            dropdownWindow.dismiss();
        }
        PopupContentView content = new PopupContentView(activity, 1);
        content.setOrientation(1);
        content.setPadding(activity.toPixels(5.0F), activity.toPixels(5.0F),
                activity.toPixels(5.0F), activity.toPixels(5.0F));
        ScrollView scroller = new ClippingScrollView(activity, 1);
        scroller.addView(content);
        TextPaint paint = new TextPaint(anchor.getPaint());
        float da = density;
        float itemTextSize = da * 12.0F;
        paint.setTextSize(itemTextSize);
        paint.setTypeface(Typeface.create("sans-serif", 0));
        // Width starts at the larger of the anchor width and 150dp, then grows to fit each label
        // with its check mark plus 34dp.
        int width = Math.max(anchor.getWidth(), activity.toPixels(150.0F));
        for (String option : labels) {
            width = Math.max(width,
                    activity.toPixels(34.0F) + (int) Math.ceil(Layout.getDesiredWidth(CheckLabelDrawable.labelWithCheck(option, true, da), paint)));
        }
        // Capped at the screen width minus 24dp, so a long label cannot push the popup off screen.
        width = Math.min(width, getResources().getDisplayMetrics().widthPixels - activity.toPixels(24.0F));
        // Text space left in each row after the same 34dp and another 15.36dp, floored at 0;
        // labels wider than this are ellipsized below.
        float maximumTextWidth = Math.max(0, width - activity.toPixels(34.0F) - activity.toPixels(15.36F));
        // Height is 32dp per item plus 10dp, capped at 232dp: three options give 106dp, while
        // eight would need 266dp and scroll inside 232dp. The final true makes the popup
        // focusable, so D-pad keys reach its items.
        PopupWindow popup = new PopupWindow(scroller, width,
                Math.min(activity.toPixels(232.0F), activity.toPixels(labels.length * 32 + 10)), true);
        // Stored so that handleBack, teardown and restoreFocusIfPending can see an open dropdown.
        dropdownWindow = popup;
        popup.setBackgroundDrawable(activity.createGradientBackground(12.0F,
                -98294746, -99018469, 1308622847));
        popup.setOutsideTouchable(true);
        popup.setElevation(activity.toPixels(6.0F));
        Button selectedButton = null;
        for (int index = 0; index < labels.length; index++) {
            boolean current = index == selected;
            AlphaFadeView b = activity.createButton(labels[index], new TaskRunnable(result, index, popup, 29));
            // The tag encodes the anchor's position in choiceButtons and the item index, so the
            // second shape option is tagged icons-menu-2-1.
            b.setTag("icons-menu-" + choiceButtons.indexOf(anchor) + "-" + index);
            String clipped = TextUtils.ellipsize(labels[index], paint, maximumTextWidth, TextUtils.TruncateAt.END).toString();
            b.setText(CheckLabelDrawable.labelWithCheck(clipped, current, da));
            // Accessibility text uses the full, unclipped label and announces the selected entry.
            b.setContentDescription(labels[index] + (current
                    ? localize("  已选择", "  Selected") : ""));
            b.setGravity(17);
            b.setTextSize(0, itemTextSize);
            b.setPadding(activity.toPixels(12.0F), 0, activity.toPixels(12.0F), 0);
            b.setSingleLine(true);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setTypeface(Typeface.create("sans-serif", 0));
            b.setSelected(current);
            // Focused rows in a focused window get one fill and pressed rows another, and any
            // other state is transparent; the empty state set must come last because
            // StateListDrawable uses the first match.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_window_focused },
                    activity.createGradientBackground(6.0F, -1, -1, 0));
            states.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
                    activity.createGradientBackground(6.0F, 704643071, 704643071, 0));
            states.addState(new int[0], new ColorDrawable(0));
            b.setBackgroundDrawable(states);
            content.addView(b, new LinearLayout.LayoutParams(-1, activity.toPixels(32.0F)));
            if (current) {
                selectedButton = b;
            }
        }
        popup.setOnDismissListener(new DismissListener(this, popup, anchor, 0));
        applyDropdownArrow(anchor, true);
        popup.showAsDropDown(anchor, 0, activity.toPixels(4.0F));
        // selected is -1 when the current value is not in the list, and then this call focuses no
        // item.
        if (selectedButton != null) {
            selectedButton.requestFocus();
        }
    }

    /**
     * index picks the choice being edited (1 style, 2 shape, any other value form); the current
     * value's position in identifiers marks the checked row.
     */
    public final void showMenuFor(int index, String[] identifiers, String[] labels) {
        String current = index == 1 ? selectedStyle : index == 2 ? selectedShape : selectedForm;
        int selected = Arrays.asList(identifiers).indexOf(current);
        showOptionsMenu((Button) choiceButtons.get(index), labels, selected,
                new ActionWrapper(this, index, identifiers, 4));
    }

    public final void restoreFocusIfPending() {
        if (!pendingRestore) return;
        // Wait until the page is active and no popup or dialog is open.
        if (!active || busy || pendingReplace
                || dropdownWindow != null || uploadDialog != null || optionsPopup != null) return;
        // The flag is cleared before loading, so each request triggers one reload.
        pendingRestore = false;
        saveFocusState();
        scheduleLoad();
    }

    /**
     * Records the focused view's tag only if focus is inside this page and the tag is a String;
     * focus elsewhere keeps the previous focusTag.
     */
    public final void saveFocusState() {
        View focused = activity.getCurrentFocus();
        if (focused != null && rootLayout.hasFocus() && focused.getTag() instanceof String) {
            focusTag = (String) focused.getTag();
        }
        // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when nothing is laid
        // out, so the value is clamped to 0.
        scrollPosition = Math.max(0, ((GridLayoutManager) iconGrid.getLayoutManager()).findFirstVisibleItemPosition());
    }

    /**
     * Updates only the id, the item tag and the status text; it neither moves focus nor redraws
     * the grid.
     */
    public final void selectIcon(IconSet icon) {
        selectedIcon = icon.id;
        currentItemTag = "icon-item-" + selectedIcon;
        statusView.setText(localize("确定  打开替换确认    返回  上一级", "OK  Confirm replacement    Back  Previous"));
    }

    /**
     * Builds a stretchable dropdown button with an empty label, which refreshLabels fills, and a
     * closed caret, then appends it to choiceButtons, so call order fixes its index.
     */
    public final void addToolbarButton(LinearLayout layout, String tag, Runnable action) {
        AlphaFadeView button = createToolbarButton(layout, action, "", tag, false);
        button.setGravity(8388627);
        applyDropdownArrow(button, false);
        choiceButtons.add(button);
    }

    /**
     * Replaces the button's end compound drawable with a 14dp caret, open or closed.
     */
    public final void applyDropdownArrow(Button button, boolean open) {
        CaretDrawable arrow = new CaretDrawable(open);
        arrow.setBounds(0, 0, activity.toPixels(14.0F), activity.toPixels(14.0F));
        button.setCompoundDrawables(null, null, arrow, null);
        button.setCompoundDrawablePadding(activity.toPixels(4.0F));
    }

    /**
     * Linear scan that returns the first entry whose package matches, or null when none does,
     * including when installedApps is still empty.
     */
    public final AppEntry findSelectedApp() {
        for (Object item : installedApps) {
            AppEntry app = (AppEntry) item;
            if (app.packageName.equals(selectedPackage)) return app;
        }
        return null;
    }

    /**
     * Picks the string from the activity's language flag at call time, so text already set on
     * views does not change when the flag does.
     */
    public final String localize(String chinese, String english) {
        return activity.useChineseText ? chinese : english;
    }

    /**
     * Posts the action to the main looper, wrapped in a DispatchRunnable that also holds this
     * panel.
     */
    public final void runOnMain(Runnable action) {
        mainHandler.post(new DispatchRunnable(this, action, 26));
    }

    /**
     * Coerces form and style to valid values before writing the four dropdown texts.
     */
    public final void refreshLabels() {
        String selectedMode = selectedForm;
        String[] allowedModes = IconPackManifest.modesForShape(selectedShape);
        // A form not allowed for the current shape falls back to that shape's first allowed mode.
        if (!IconPackManifest.contains(selectedMode, allowedModes)) {
            selectedForm = allowedModes[0];
        }
        // Style is checked only once a library with styles exists; an unknown style then becomes
        // the first library style, and the grid scroll resets to the top.
        if (library != null && !library.styles.isEmpty()) {
            String[] styleTypes = library.getStyleIds();
            if (!IconPackManifest.contains(selectedStyle, styleTypes)) {
                selectedStyle = ((IconStyle) library.styles.get(0)).type;
                scrollPosition = 0;
            }
        }

        // Button 0 shows the app label or a prompt, and its content description prefixes that same
        // text with the target-app wording.
        AppEntry app = findSelectedApp();
        ((Button) choiceButtons.get(0)).setText(app == null
                ? localize("选择应用", "Choose app") : app.label);
        ((Button) choiceButtons.get(0)).setContentDescription(localize("目标应用：", "Target app: ")
                + ((Button) choiceButtons.get(0)).getText());
        ((Button) choiceButtons.get(1)).setText(library == null
                ? IconPackManifest.localizedStyleName(selectedStyle, activity.useChineseText)
                : library.getStyleLabel(selectedStyle, activity.useChineseText));
        // Label arrays are indexed by the value's position in the manifest lists, so the orders
        // must agree.
        int shapePosition = Arrays.asList(IconPackManifest.shapes).indexOf(selectedShape);
        ((Button) choiceButtons.get(2)).setText((activity.useChineseText
                ? SHAPE_LABELS_ZH : SHAPE_LABELS_EN)[shapePosition]);
        int formPosition = Arrays.asList(IconPackManifest.labelModes).indexOf(selectedForm);
        ((Button) choiceButtons.get(3)).setText((activity.useChineseText
                ? FORM_LABELS_ZH : FORM_LABELS_EN)[formPosition]);
    }

    // While busy, D-pad and Enter keys are consumed.
    @Override
    public final boolean onKeyDown(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Codes 19 to 23 are the D-pad up, down, left, right and center keys, and 66 is Enter;
        // when not busy nothing is consumed.
        return busy && (keyCode >= 19 && keyCode <= 23 || keyCode == 66);
    }

    @Override
    public final void onPanelShow() {
        // Prefers the saved focus tag if that view is shown and enabled; otherwise the current
        // grid item takes focus.
        View focusTarget = rootLayout.findViewWithTag(focusTag);
        if (focusTarget != null && focusTarget.isShown() && focusTarget.isEnabled()) {
            focusTarget.requestFocus();
        } else {
            focusCurrentItem();
        }
    }

    @Override
    public final void handleBack() {
        // An open dropdown absorbs Back first, and Back is ignored while busy; otherwise, if
        // hasFocusedButton is false, focus moves to the activity's selected button, and if it is
        // true the activity closes.
        if (dropdownWindow != null) {
            dropdownWindow.dismiss();
            return;
        }
        if (busy) return;
        if (!hasFocusedButton()) {
            activity.getSelectedButton().requestFocus();
        } else {
            closeActivity();
        }
    }

    @Override
    public final void onPanelInit(Bundle savedInstanceState) {
        AppManagementActivity activity = this.activity;
        // Saved state wins over the launch intent; each restored choice is checked and replaced by
        // a default if it is not a known id.
        if (savedInstanceState != null) {
            selectedPackage = savedInstanceState.getString("package", "");
            selectedIcon = savedInstanceState.getString("theme", "");
            // The default apple is used when the saved style fails isValidId.
            selectedStyle = IconPackManifest.isValidId(savedInstanceState.getString("style"))
                    ? savedInstanceState.getString("style") : "apple";
            String savedShape = savedInstanceState.getString("shape");
            selectedShape = IconPackManifest.contains(savedShape, IconPackManifest.shapes)
                    ? savedShape : IconPackManifest.shapes[0];
            String savedLabelMode = savedInstanceState.getString("form");
            selectedForm = IconPackManifest.contains(savedLabelMode, IconPackManifest.labelModes)
                    ? savedLabelMode : IconPackManifest.labelModes[0];
            scrollPosition = savedInstanceState.getInt("scroll");
            focusTag = savedInstanceState.getString("focus", "icons-target");
        } else {
            // Without saved state, only the target package can come from the launching intent,
            // under the selected-package extra.
            String requestedPackage = activity.getIntent().getStringExtra("selected-package");
            if (requestedPackage != null) {
                selectedPackage = requestedPackage;
            }
        }
        // The root column, attached to the bottom bar, holds the weighted page and the status
        // line; the page holds the 36dp toolbar above the grid.
        rootLayout = activity.createColumn();
        rootLayout.setClipChildren(false);
        rootLayout.setClipToPadding(false);
        activity.attachToBottomBar(rootLayout);
        ViewGroup page = activity.createColumn();
        page.setClipChildren(false);
        page.setClipToPadding(false);
        rootLayout.addView(page, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        ((FrameLayout.LayoutParams) rootLayout.getLayoutParams()).topMargin = activity.toPixels(4.0F);

        LinearLayout tools = activity.createRow();
        tools.setTag("icon-library-toolbar");
        tools.setClipChildren(false);
        tools.setClipToPadding(false);
        page.addView(tools, new LinearLayout.LayoutParams(-1, activity.toPixels(36)));
        // Creation order fixes the focusableViews indices: batch 0, upload 1, target 2, style 3,
        // shape 4, form 5, restore 6, refresh 7.
        batchButton = createToolbarButton(tools, new IconActionRunner(this, 3),
                localize("一键替换", "Replace all"), "icons-batch", true);
        applyIconDrawable(batchButton, "grid-2x2-check");
        uploadButton = createToolbarButton(tools, new IconActionRunner(this, 6),
                localize("扫码上传", "Scan to upload"), "icons-upload", false);
        applyIconDrawable(uploadButton, "qr-code");
        // The four dropdowns must be added in this order to match the choiceButtons indices.
        addToolbarButton(tools, "icons-target", new IconActionRunner(this, 7));
        addToolbarButton(tools, "icons-style", new IconActionRunner(this, 8));
        addToolbarButton(tools, "icons-shape", new IconActionRunner(this, 9));
        addToolbarButton(tools, "icons-form", new IconActionRunner(this, 10));
        restoreButton = createToolbarButton(tools, new IconActionRunner(this, 11),
                localize("恢复默认", "Restore default"), "icons-restore", false);
        refreshButton = createToolbarButton(tools, new IconActionRunner(this, 12),
                localize("刷新", "Refresh"), "icons-refresh", false);

        FrameLayout grid = new FrameLayout(activity);
        LinearLayout.LayoutParams gridLayout = new LinearLayout.LayoutParams(-1, 0, 1.0F);
        gridLayout.topMargin = activity.toPixels(14.0F);
        page.addView(grid, gridLayout);
        iconGrid = new RecyclerView(activity);
        iconGrid.setTag("icon-library-grid");
        // Six icons per row.
        iconGrid.setLayoutManager(new GridLayoutManager(activity, 6));
        iconGrid.setItemAnimator(null);
        iconGrid.setClipToPadding(true);
        iconGrid.setPadding(0, 0, 0, 0);
        iconGrid.addItemDecoration(new GridSpacingDecoration(this));
        iconGrid.setVerticalScrollBarEnabled(true);
        iconAdapter = new AppListAdapter(this, 2);
        iconGrid.setAdapter(iconAdapter);
        grid.addView(iconGrid, new FrameLayout.LayoutParams(-1, -1));
        // The empty view sits on top of the grid in the same frame and shows a loading message
        // until reloadIcons replaces it.
        emptyView = activity.createCenteredText(
                localize("正在读取图标库…", "Loading icon library…"), 14);
        emptyView.setPadding(activity.toPixels(16), 0, activity.toPixels(16), 0);
        emptyView.setTag("icon-library-empty");
        grid.addView(emptyView, new FrameLayout.LayoutParams(-1, -1));
        statusView = activity.createDimmedText(
                localize("确定  打开替换确认    返回  上一级", "OK  Confirm replacement    Back  Previous"), 12);
        statusView.setTag("icon-library-status");
        LinearLayout.LayoutParams statusLayout = new LinearLayout.LayoutParams(-1, activity.toPixels(26));
        statusLayout.topMargin = activity.toPixels(6.0F);
        rootLayout.addView(statusView, statusLayout);
        // Package broadcasts carry package: data URIs, so without the data scheme this filter
        // would match none of these actions.
        IntentFilter packageFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        packageFilter.addAction("android.intent.action.PACKAGE_CHANGED");
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);

        // Both calls use the views just created: refreshLabels writes the dropdown texts, then
        // updateButtonStates sets which controls are enabled.
        refreshLabels();
        updateButtonStates();
    }

    @Override
    public final void onPanelPause() {
        // Full teardown: unlike onPanelDestroy, it also unregisters the receiver, detaches the
        // adapter and shuts down both executors.
        destroyed = true;
        // The upload dialog is released and its dismiss listener cleared before dismissing, so the
        // listener does not fire during teardown.
        if (uploadDialog != null && !uploadDialog.dismissed) {
            SheetDialog holder = uploadDialog.dialogHolder;
            uploadDialog.release();
            if (holder != null) {
                holder.dialog.setOnDismissListener(null);
                holder.dialog.dismiss();
            }
        }
        if (optionsPopup != null) {
            optionsPopup.dialog.dismiss();
        }
        BatchIconDialog batch = batchTask;
        if (batch != null) {
            // Locking on the batch dialog keeps marking it released, cancelling unfinished work
            // and shutting its worker down in step with any code that synchronizes on the same
            // object.
            synchronized (batch) {
                batch.released = true;
                SheetDialog progress = batch.preview;
                if (progress != null) {
                    progress.dialog.dismiss();
                }
                // Only unfinished batches are cancelled.
                if (!batch.finished) {
                    batch.cancelled = true;
                    batch.taskQueue.cancel();
                }
                SheetDialog confirm = batch.custom;
                if (confirm != null) {
                    confirm.dialog.setOnDismissListener(null);
                    batch.custom.dialog.dismiss();
                    batch.custom = null;
                }
                batch.worker.shutdown();
            }
        }
        if (uploadSession != null) {
            uploadSession.cancel();
            uploadSession.executor.shutdown();
        }
        cancelPendingTasks();
        IconLibrary.getInstance(activity3).listeners.remove(installListener);
        // Bumped so that loads and reloads started before teardown no longer match the current
        // values.
        loadGeneration++;
        refreshToken++;
        PairingManager.getInstance(activity).removeObserver(refreshListener);
        unregisterReceiver(packageReceiver);
        if (dropdownWindow != null) {
            dropdownWindow.dismiss();
        }
        iconGrid.setAdapter(null);
        singleExecutor.shutdown();
        workerPool.shutdown();
    }

    @Override
    public final void onPanelDestroy() {
        // Saves focus and scroll before closing dialogs, and leaves the executors, receiver and
        // adapter in place, which scheduleLoad in onPanelRefresh still needs.
        saveFocusState();
        active = false;
        if (uploadDialog != null && !uploadDialog.dismissed) {
            SheetDialog holder = uploadDialog.dialogHolder;
            uploadDialog.release();
            if (holder != null) {
                holder.dialog.setOnDismissListener(null);
                holder.dialog.dismiss();
            }
        }
        if (optionsPopup != null) {
            optionsPopup.dialog.dismiss();
        }
        if (batchTask != null) {
            // Here the batch dialog is closed through its own close method rather than the locked
            // sequence in onPanelPause.
            batchTask.close();
        }
        if (uploadSession != null) {
            uploadSession.cancel();
        }
        cancelPendingTasks();
        IconLibrary.getInstance(activity3).listeners.remove(installListener);
        loadGeneration++;
        refreshToken++;
        if (dropdownWindow != null) {
            dropdownWindow.dismiss();
        }
        PairingManager.getInstance(activity).removeObserver(refreshListener);
    }

    @Override
    public final void onPanelRefresh() {
        // Marks the page active, registers the same listener instances that teardown removes, asks
        // the library to refresh and queues a load.
        active = true;
        PairingManager.getInstance(activity).addObserver(refreshListener);
        IconLibrary iconLibrary = IconLibrary.getInstance(activity3);
        iconLibrary.listeners.add(installListener);
        iconLibrary.refresh(false, null);
        scheduleLoad();
    }

    @Override
    public final void onPanelCreate(Bundle savedInstanceState) {
        // Writes the keys that onPanelInit reads back, with selectedIcon stored under theme; focus
        // is captured first so that focusTag and scrollPosition are current.
        saveFocusState();
        savedInstanceState.putString("package", selectedPackage);
        savedInstanceState.putString("theme", selectedIcon);
        savedInstanceState.putString("style", selectedStyle);
        savedInstanceState.putString("shape", selectedShape);
        savedInstanceState.putString("form", selectedForm);
        savedInstanceState.putString("focus", focusTag);
        savedInstanceState.putInt("scroll", scrollPosition);
    }

    public final void cancelPendingTasks() {
        // Cancels every handle, then empties the set so the next batch starts clean.
        for (Object task : pendingTasks) {
            ((DownloadHandle) task).cancel();
        }
        pendingTasks.clear();
    }

    /**
     * Creates a styled button, adds it to target and to focusableViews, and wires its key and
     * focus listeners; primary buttons get their own enabled and disabled text colours and
     * background.
     */
    public final AlphaFadeView createToolbarButton(LinearLayout target, Runnable action,
                                                   String label, String tag, boolean primary) {
        AppManagementActivity activity = this.activity;
        AlphaFadeView button = activity.createButton(label, action);
        button.setTag(tag);
        button.setId(View.generateViewId());
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTextSize(0, density * 13.0F);
        button.setPadding(activity.toPixels(10.0F), 0, activity.toPixels(10.0F), 0);
        button.setTypeface(HostActivity.createSansTypeface(primary));
        if (primary) {
            // The first state matches a disabled button through the negated attribute; the empty
            // state is the fallback for enabled.
            button.setTextColor(new ColorStateList(new int[][] {
                    new int[] { -android.R.attr.state_enabled },
                    new int[0] }, new int[] { 1946157055, -15394272 }));
        } else {
            button.setTextColor(RoundedDrawable.buildStateList(-1));
        }
        button.setBackgroundDrawable(new GradientButtonDrawable(this, primary));
        // Action buttons take their natural width; choice buttons share the remaining space.
        boolean sized = "icons-batch".equals(tag) || "icons-upload".equals(tag)
                || "icons-restore".equals(tag) || "icons-refresh".equals(tag);
        // Sized buttons show their full label, so ellipsizing is turned off.
        if (sized) button.setEllipsize(null);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                sized ? -2 : 0, -1, sized ? 0.0F : 1.0F);
        // Every button after the first gets a 10dp gap on its left.
        if (target.getChildCount() > 0) {
            layout.leftMargin = activity.toPixels(10.0F);
        }
        target.addView(button, layout);
        // The index is read before adding, so it equals this button's position in focusableViews.
        int position = focusableViews.size();
        focusableViews.add(button);
        button.setOnKeyListener(new KeyNavListener(position, 1, this));
        button.setOnFocusChangeListener(new FocusDispatcher(this, tag, 14));
        return button;
    }

    /**
     * Places a 12dp vector icon before the text, tinted with the button's text colour list so that
     * it follows the same enabled and disabled colours.
     */
    public final void applyIconDrawable(AlphaFadeView button, String assetName) {
        // mutate gives this drawable its own state, so tinting it does not change other drawables
        // loaded from the same source.
        Drawable icon = IconLoader.wrap(new VectorIcon(assetName)).mutate();
        DrawableTint.applyTint(icon, button.getTextColors());
        icon.setBounds(0, 0, activity.toPixels(12), activity.toPixels(12));
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(activity.toPixels(6));
        // The layout listener receives the icon and the button, so it runs again each time the
        // button is laid out anew.
        button.addOnLayoutChangeListener(new DrawableCenterListener(this, icon, button));
    }
}
