/*
 * Builds and runs a TV settings page where the user edits an ordered list of quick-control keys.
 * The list has normal buttons, counted against a limit of 8, and adjustment sliders, plus a
 * library of unlisted keys to add or swap in and a live preview panel. The working list lives in
 * order, and rebuildViews throws away and recreates every row from it and from the edit-mode
 * strings movingKey, replaceKey and afterKey. Each focusable view is registered under a string tag
 * in viewsByTag, and onKeyDown and requestFocus move focus by those tags. Loads and saves run one
 * at a time on a single-thread executor, guarded by busy, reloadQueued and pendingOrder, and each
 * edit ends in rebuildViews, which also redraws the preview.
 */
package app.ui;

import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import compat.ViewFields;

import home.quiet.tv.AppManagementActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The panel hooks at the bottom build the layout once in onPanelInit and then keep the list in
 * step with the stored file through reloads and saves.
 */
public final class QuickControlsPage extends AppManagementPanel {
    /**
     * A shared reference to the store's full key list, not a copy. unlistedItems walks it in this
     * order, so library rows appear in this order.
     */
    public static final List allItems = ShortcutStore.allKeys;

    /**
     * A single worker thread, so a load and a save submitted back to back run in submission order
     * and never at the same time. It is shut down in onPanelPause.
     */
    public final ExecutorService executor;
    /**
     * A handler bound to the main looper, for work that must run on the UI thread.
     */
    public final Handler mainHandler;
    /**
     * The working list of keys the user sees and edits; rows, counts, action states and the
     * preview are all derived from it. It differs from snapshot.items during moves, retained edits
     * and saves in progress.
     */
    public final ArrayList order;
    /**
     * Maps each tag to the view registered under it in the current rebuild. Insertion order is
     * creation order, which collectFocusable relies on for up and down navigation. rebuildViews
     * clears it before recreating views.
     */
    public final LinkedHashMap viewsByTag;
    /**
     * Maps each key to the outer item row of its managed row, so setFocusKey can restyle every
     * row's background without a rebuild.
     */
    public final HashMap itemViews;
    /**
     * The observer registered with the pairing manager in onPanelRefresh and removed in
     * onPanelDestroy. The same instance is used for both so that the removal matches.
     */
    public final ActionRunner settingsListener;
    /**
     * Created in onPanelInit over the quick-controls file in the app's files directory.
     * refreshIfChanged compares its cached list against snapshot.
     */
    public ShortcutStore store;
    /**
     * Restored or synthesized state. While it is non-null, reloadAsync never takes the soft path;
     * discardPending and postAction clear it.
     */
    public Bundle savedState;
    /**
     * The last list read from storage, with its timestamp. Null means nothing has been loaded or
     * the load failed, and isBusy then reports true, so editing stays disabled.
     */
    public TimedList snapshot;
    public QuickControlsPanel previewPanel;
    public ClippingScrollView scrollView;
    public LinearLayout listContainer;
    public LinearLayout libraryBar;
    public LinearLayout errorContainer;
    public TextView countLabel;
    /**
     * The header button tagged quick-restore. It is registered before the first rebuild clears
     * viewsByTag, so onKeyDown focuses it through this field rather than by tag.
     */
    public AlphaFadeView restoreButton;
    public HintBubble scrollTracker;
    /**
     * The scroll offset, captured at each rebuild and in onPanelDestroy.
     */
    public int scrollY;
    /**
     * Set by saveList when the stored list has more than 8 normal items. In that case the edit is
     * kept only in order and nothing is written; refreshIfChanged skips reloads while it is set.
     */
    public boolean retained;
    /**
     * True between onPanelRefresh and onPanelResume. refreshIfChanged does nothing while it is
     * false.
     */
    public boolean resumed;
    public boolean confirmed;
    /**
     * True while a hard reload or a save is running. It is set before the task is submitted, and
     * many entry points read it to refuse new work.
     */
    public boolean busy;
    /**
     * Marks a soft reload in flight. It blocks further reloads and discardPending until it is
     * cleared.
     */
    public boolean reloadQueued;
    /**
     * Set in onPanelPause. After that, reloadAsync and refreshIfChanged return without acting.
     */
    public boolean destroyed;
    public boolean retried;
    /**
     * The key of the highlighted managed row, read by styleItem, the preview highlight and
     * defaultFocusKey. An empty string means none.
     */
    public String focusKey;
    /**
     * The edit modes: movingKey is the row being reordered, replaceKey the row being replaced from
     * the library, and afterKey the row a library item will be inserted after. hasPendingEdit is
     * true when any of them is non-empty.
     */
    public String movingKey;
    public String replaceKey;
    public String afterKey;
    /**
     * The tag to focus when the panel shows. An empty string means defaultFocusKey decides.
     */
    public String defaultFocus;
    /**
     * The focus tag and notice handed over with a save through saveList. Both are also written
     * into the saved-state bundle.
     */
    public String saveFocusKey;
    public String saveNotice;
    /**
     * The text of the error box. An empty string hides the error container in rebuildViews.
     */
    public String error;
    /**
     * The list being saved. It is non-null from saveList until the save finishes, which keeps
     * isBusy true. applyPending copies it before handing it to the worker.
     */
    public ArrayList pendingOrder;
    /**
     * A copy of order taken just before the first swap of a move, so cancelMove can undo every
     * swap. rebuildViews drops it whenever no move is active.
     */
    private ArrayList moveOrigin;

    /**
     * Every string state starts empty rather than null, because the code compares these strings
     * with isEmpty and equals without null checks.
     */
    public QuickControlsPage(AppManagementActivity activity) {
        super(activity);
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.order = new ArrayList();
        this.viewsByTag = new LinkedHashMap();
        this.itemViews = new HashMap();
        this.focusKey = "";
        this.movingKey = "";
        this.replaceKey = "";
        this.afterKey = "";
        this.defaultFocus = "";
        this.saveFocusKey = "";
        this.saveNotice = "快捷功能已保存";
        this.error = "";
        this.settingsListener = new ActionRunner(this, 7);
    }

    /**
     * Maps an action name to its button caption. Any name not listed, including cancel, falls
     * through to the last caption.
     */
    public static String actionLabel(String action) {
        switch (action) {
            case "sort":
                return "排序";
            case "up":
                return "上移";
            case "down":
                return "下移";
            case "commit":
                return "完成";
            case "replace":
                return "替换";
            case "add":
                return "添加";
            case "remove":
                return "移除";
            default:
                return "取消";
        }
    }

    /**
     * Leaves replace or insert mode without changing order and returns focus to the row the mode
     * started from, preferring replaceKey. handleBack calls it only when one of the two is set, so
     * target names a listed row.
     */
    public final void confirmPending() {
        String target = replaceKey.isEmpty() ? afterKey : replaceKey;
        replaceKey = "";
        afterKey = "";
        rebuildViews();
        requestFocus("managed-" + target, false);
    }

    /**
     * The working list is put back to how it was before the move, which discards every swap made
     * during the move.
     */
    public final void cancelMove() {
        // The key is read before movingKey is cleared so focus can return to the moved row. When
        // no swap happened and the list is not retained, order is reset to the stored items. A
        // retained list with no swaps is left alone, since it holds edits that snapshot lacks.
        String key = movingKey;
        movingKey = "";
        if (moveOrigin != null || !retained) {
            order.clear();
            order.addAll(moveOrigin != null ? moveOrigin : snapshot.items);
            moveOrigin = null;
        }
        rebuildViews();
        requestFocus("managed-" + key, false);
        showNotice("已取消本次排序");
    }

    /**
     * Restyles the existing rows in place instead of rebuilding, so the focused view survives;
     * only the row highlights and the preview change.
     */
    public final void setFocusKey(String key) {
        focusKey = key;
        for (Map.Entry entry : (Set<Map.Entry>) itemViews.entrySet()) {
            styleItem((View) entry.getValue(), (String) entry.getKey());
        }
        updatePreview();
    }

    /**
     * A save in progress is tracked separately through pendingOrder and is not counted here.
     */
    public final boolean hasPendingEdit() {
        return !movingKey.isEmpty()
                || !replaceKey.isEmpty()
                || !afterKey.isEmpty();
    }

    /**
     * Picks the action button that the menu key focuses on a row. A moving row gets up when it has
     * a same-group neighbor above, else down. Otherwise add wins whenever any unlisted key can be
     * added. Next, desktopSettings gets sort, because its row has only add and sort. Any other row
     * gets remove when the library is empty, else replace.
     */
    public final String actionFor(String key) {
        if (movingKey.equals(key)) {
            return neighborIndex(key, -1) >= 0 ? "up" : "down";
        }
        if (canAddAny()) {
            return "add";
        }
        if ("desktopSettings".equals(key)) {
            return "sort";
        }
        if (unlistedItems().isEmpty()) {
            return "remove";
        }
        return "replace";
    }

    /**
     * Priority: the error retry button, then the empty-list add button, then the focused row if it
     * is still listed, else the first key in order, which may be an adjustment row.
     */
    public final String defaultFocusKey() {
        if (!error.isEmpty()) {
            return "quick-error-retry";
        }
        if (order.isEmpty()) {
            return "quick-empty-add";
        }
        return "managed-" + (order.contains(focusKey) ? focusKey : order.get(0));
    }

    /**
     * Posts to the list container's queue, so focusing happens after the caller returns, including
     * after any rebuild it just did. The posted task resolves the tag.
     */
    public final void requestFocus(String key, boolean scrollToTop) {
        listContainer.post(new LoadTask2(this, scrollToTop, key, 12));
    }

    /**
     * Builds a square icon view sized by the same scaled unit as dp.
     */
    public final ImageView makeIcon(String name, float sizeDp) {
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new VectorIcon(name));
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return icon;
    }

    /**
     * Enters replace mode, insert-after mode, or, when both arguments are null, plain browsing of
     * the library, and then focuses a library row. focusKey moves to the target row so the list
     * highlights it.
     */
    public final void startLibraryEdit(String replaceTarget, String insertAfter, String desiredFocus) {
        replaceKey = replaceTarget == null ? "" : replaceTarget;
        afterKey = insertAfter == null ? "" : insertAfter;
        if (replaceTarget != null || insertAfter != null) {
            focusKey = replaceTarget == null ? insertAfter : replaceTarget;
        }
        rebuildViews();
        // In plain browsing the unlisted adjustment keys are dropped from the focus choices,
        // because rebuildViews shows them in the adjustment section, not under the library bar.
        // desiredFocus is used only if it is still unlisted; with no choices left, focus falls
        // back to defaultFocusKey.
        ArrayList choices = unlistedItems();
        if (replaceTarget == null && insertAfter == null) {
            choices.removeAll(ShortcutStore.adjustmentKeys);
        }
        String target = desiredFocus != null && choices.contains(desiredFocus)
                ? desiredFocus : choices.isEmpty() ? null : (String) choices.get(0);
        String key = target == null ? defaultFocusKey() : "library-" + target;
        requestFocus(key, false);
        // libraryBar is read after rebuildViews has replaced it, so the layout listener attaches
        // to the new bar and can reveal the focused row once it is laid out.
        LinearLayout panel = libraryBar;
        ScrollToViewOnLayout focusReveal = new ScrollToViewOnLayout(this, panel, key);
        panel.getViewTreeObserver().addOnGlobalLayoutListener(focusReveal);
    }

    /**
     * Adds one library row for an unlisted key. generalItem means the key can be added as is.
     * wouldReplace means it cannot be added but could replace a normal row, because it is not an
     * adjustment and firstManagedKey finds one. Replace mode or wouldReplace show the replace
     * label instead of the plus badge.
     */
    public final void addLibraryRow(int position, String key, boolean enabled) {
        boolean generalItem = ShortcutStore.canAddItem(key, replaceKey, order);
        boolean wouldReplace = !generalItem
                && !ShortcutStore.adjustmentKeys.contains(key)
                && !firstManagedKey().isEmpty();
        boolean replacing = wouldReplace || !replaceKey.isEmpty();
        HostActivity factory = activity;
        LinearLayout row = factory.createRow();
        row.setPadding(dp(13.8f), dp(10.0f), dp(13.8f), dp(10.0f));
        row.setBackgroundDrawable(new HoverHighlightDrawable(this, row, 234881023, 536870911));
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        row.setClickable(true);
        row.setSoundEffectsEnabled(false);
        row.setDescendantFocusability(393216);
        // The description prefix depends on the mode: replace mode, an addable key, or a view-only
        // key.
        String action = replaceKey.isEmpty() ? (generalItem ? "添加" : "查看") : "替换为";
        row.setContentDescription(action + labelFor(key) + (wouldReplace ? "  可替换" : ""));
        registerView(row, "library-" + key);
        row.setEnabled(enabled);
        row.setAlpha(1.0f);

        ImageView icon = makeIcon(QuickControlsPanel.iconNameFor(key), 21.12f);
        icon.setDuplicateParentStateEnabled(true);
        row.addView(icon);
        TextView label = makeText(labelFor(key), 16.64f, 23.296f, -1);
        label.setDuplicateParentStateEnabled(true);
        label.setTextColor(RoundedDrawable.buildStateList(-1));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        labelParams.leftMargin = dp(12.8f);
        row.addView(label, labelParams);
        TextView indicator = makeText(
                replacing ? "替换" : "＋", replacing ? 14.72f : 17.28f, 21.12f, -1);
        // A key that is neither addable nor replaceable gets a different indicator color.
        indicator.setTextColor(
                RoundedDrawable.buildStateList(!generalItem && !wouldReplace ? 1946157055 : -1));
        indicator.setDuplicateParentStateEnabled(true);
        indicator.setGravity(17);
        if (!replacing) {
            indicator.setBackgroundDrawable(factory.createGradientBackground(999.0f, 0, 0, 536870911));
        }
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                dp(replacing ? 44.0f : 21.12f), dp(21.12f));
        row.addView(indicator, indicatorParams);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, dp(48.64f));
        // Only the first row of a section has no top gap; the caller counts position per section.
        rowParams.topMargin = position == 0 ? 0 : dp(4.48f);
        listContainer.addView(row, rowParams);
        // The click and focus listeners receive the key; touches go through ClickTouchListener on
        // the row.
        row.setOnClickListener(new ActionClickListener(this, key, 0));
        row.setOnFocusChangeListener(new FocusScaleListener(this, key, 0));
        row.setOnTouchListener(new ClickTouchListener(row));
    }

    /**
     * Starts a read on the worker. The soft path is chosen only when a snapshot is shown and
     * nothing local would be lost: no restored state, error, save, edit or retained list. It keeps
     * the current rows and only sets reloadQueued. Otherwise busy is set and the list is rebuilt
     * at once in its disabled busy state.
     */
    public final void reloadAsync() {
        if (busy || reloadQueued || destroyed) {
            return;
        }
        // Whether the root had focus is read before rebuildViews removes the focused views, and it
        // is passed to the task.
        boolean preserveFocus = rootLayout.hasFocus();
        boolean softReload = snapshot != null
                && savedState == null
                && error.isEmpty()
                && pendingOrder == null
                && !hasPendingEdit()
                && !retained;
        if (softReload) {
            reloadQueued = true;
        } else {
            busy = true;
            rebuildViews();
        }
        Runnable task = new DeferredUiTask(this, softReload, preserveFocus, 2);
        executor.execute(task);
    }

    /**
     * Also true with no snapshot, so a page that never loaded cannot be edited or saved.
     */
    public final boolean isBusy() {
        return busy || pendingOrder != null || snapshot == null;
    }

    /**
     * number counts the earlier entries of the same group, normal or adjustment, before index.
     * Example: with order [a, vol, b] and vol an adjustment, b gets number 1 and shows 2, while
     * adjustment rows show no number. number also decides whether the row gets a top gap.
     */
    public final void addManagedRow(int index, String key, boolean enabled) {
        int number = 0;
        for (int position = 0; position < index; position++) {
            if (ShortcutStore.adjustmentKeys.contains((String) order.get(position))
                    == ShortcutStore.adjustmentKeys.contains(key)) {
                number++;
            }
        }
        HostActivity factory = activity;
        ViewGroup wrapper = factory.createColumn();
        LinearLayout itemRow = factory.createRow();
        wrapper.setClipChildren(false);
        wrapper.setClipToPadding(false);
        itemRow.setClipChildren(false);
        itemRow.setClipToPadding(false);
        itemRow.setPadding(dp(5.0f), dp(3.0f), dp(5.0f), dp(3.0f));
        // Recorded before styling so that setFocusKey can restyle this row later.
        itemViews.put(key, itemRow);
        styleItem(itemRow, key);
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(-1, -2);
        if (number > 0) {
            wrapperParams.topMargin = dp(4.48f);
        }
        listContainer.addView(wrapper, wrapperParams);
        wrapper.addView(itemRow, new LinearLayout.LayoutParams(-1, dp(50.56f)));

        LinearLayout selection = factory.createRow();
        selection.setPadding(dp(8.32f), dp(3.84f), dp(8.32f), dp(3.84f));
        selection.setBackgroundDrawable(new HoverHighlightDrawable(this, selection, 0, 0));
        selection.setFocusable(true);
        selection.setFocusableInTouchMode(true);
        selection.setClickable(true);
        selection.setSoundEffectsEnabled(false);
        selection.setDescendantFocusability(393216);
        selection.setContentDescription("管理" + labelFor(key));
        String tag = "managed-" + key;
        registerView(selection, tag);
        LinearLayout.LayoutParams selParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        selParams.rightMargin = dp(4.0f);
        itemRow.addView(selection, selParams);

        String prefix = ShortcutStore.adjustmentKeys.contains(key) ? "" : String.valueOf(number + 1);
        TextView numberView = makeText(prefix, 13.44f, 18.5f, -1275068417);
        numberView.setMinWidth(dp(14.08f));
        numberView.setTextColor(RoundedDrawable.buildStateList(-1275068417));
        numberView.setDuplicateParentStateEnabled(true);
        selection.addView(numberView, new LinearLayout.LayoutParams(-2, -2));
        ImageView icon = makeIcon(QuickControlsPanel.iconNameFor(key), 20.48f);
        icon.setDuplicateParentStateEnabled(true);
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
        iconParams.leftMargin = dp(8.32f);
        selection.addView(icon, iconParams);
        TextView label = makeText(labelFor(key), 16.64f, 23.296f, -1);
        label.setTextColor(RoundedDrawable.buildStateList(-1));
        label.setDuplicateParentStateEnabled(true);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        labelParams.leftMargin = dp(8.32f);
        selection.addView(label, labelParams);
        // While a move is active, every other row's selection area is disabled; replace and insert
        // modes disable all of them.
        boolean movingAllowed = movingKey.isEmpty() || movingKey.equals(key);
        selection.setEnabled(enabled && replaceKey.isEmpty() && afterKey.isEmpty() && movingAllowed);
        selection.setAlpha(1.0f);
        // The 0.99 rest scale when animation is on lets focus grow the row to full size; with
        // animation off the row stays at full size.
        float scale = QuietTvUtils.animationsDisabled() ? 1.0f : 0.99f;
        selection.setScaleX(scale);
        selection.setScaleY(scale);
        selection.setOnFocusChangeListener(new FocusScaleListener2(this, key, scale));
        selection.setOnClickListener(new ActionClickListener(this, key, 1));
        selection.setOnTouchListener(new ClickTouchListener(selection));

        // A moving row shows up, down, commit and cancel. desktopSettings offers only add and
        // sort, and the other rows offer add, replace, remove and sort.
        String[] actions = movingKey.equals(key)
                ? new String[]{"up", "down", "commit", "cancel"}
                : "desktopSettings".equals(key)
                ? new String[]{"add", "sort"}
                : new String[]{"add", "replace", "remove", "sort"};

        for (int actionIndex = 0; actionIndex < actions.length; actionIndex++) {
            String action = actions[actionIndex];
            AlphaFadeView button = factory.createButton(
                    "", new DispatchTask4(this, key, action, 25));
            // Action tags have the form action-key-action, which onKeyDown parses back into key
            // and action.
            String actionTag = "action-" + key + "-" + action;
            registerView(button, actionTag);
            String description;
            switch (action) {
                case "add" -> description = "在" + labelFor(key) + "后添加功能";
                case "replace" -> description = "替换" + labelFor(key);
                case "remove" -> description = "移除" + labelFor(key);
                case "sort" -> description = "排序" + labelFor(key);
                default -> description = actionLabel(action);
            }
            button.setContentDescription(description);
            button.setPadding(0, 0, 0, 0);
            button.setBackgroundDrawable(new RoundedDrawable(density, 999.0f, 0, false));
            button.setCompoundDrawables(null, null, null, null);
            button.setTextColor(RoundedDrawable.buildStateList(-1));
            button.setBackgroundDrawable(new ActionIconDrawable(this, action, button));
            // During any edit, only the moving row's buttons stay enabled.
            boolean buttonEnabled = enabled && (!hasPendingEdit() || movingKey.equals(key));
            // Disables actions that would do nothing: add with nothing addable, replace with an
            // empty library, sort with no same-group neighbor on either side, and up or down at
            // the end of the row's group.
            if ((action.equals("add") && !canAddAny())
                    || (action.equals("replace") && unlistedItems().isEmpty())
                    || (action.equals("sort")
                    && neighborIndex(key, -1) < 0
                    && neighborIndex(key, 1) < 0)
                    || (action.equals("up") && neighborIndex(key, -1) < 0)
                    || (action.equals("down") && neighborIndex(key, 1) < 0)) {
                buttonEnabled = false;
            }
            button.setEnabled(buttonEnabled);
            button.setAlpha(1.0f);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(35.84f), dp(35.84f));
            if (actionIndex > 0) {
                buttonParams.leftMargin = dp(4.48f);
            }
            itemRow.addView(button, buttonParams);
            button.setOnFocusChangeListener(new FocusScaleListener3(this, key, action));
            button.setOnHoverListener(new CoverHoverListener(this, action));
        }

        // Only the moving row carries the key hint below it, inside its wrapper.
        if (movingKey.equals(key)) {
            TextView hint = makeText("上下调整  确定保存  返回取消", 13.44f, 18.816f, -1275068417);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
            hintParams.setMargins(dp(10.24f), dp(7.04f), dp(10.24f), dp(8.96f));
            wrapper.addView(hint, hintParams);
        }
    }

    /**
     * Finds the nearest index in the given direction that holds a key of the same group, skipping
     * the other group, because normal and adjustment rows are ordered separately. Example: with
     * order [a, vol, b], neighborIndex(b, -1) skips vol at index 1 and returns 0. Returns -1 for
     * an unlisted key or at the end of a group.
     */
    public final int neighborIndex(String key, int direction) {
        int position = order.indexOf(key);
        if (position < 0) {
            return -1;
        }
        for (int next = position + direction; next >= 0 && next < order.size(); next += direction) {
            String candidate = (String) order.get(next);
            if (ShortcutStore.adjustmentKeys.contains(candidate)
                    == ShortcutStore.adjustmentKeys.contains(key)) {
                return next;
            }
        }
        return -1;
    }

    /**
     * Sizes in this class are scaled by 0.75 before conversion, so dp(48) passes 36 to toPixels.
     */
    public final int dp(float density2) {
        return activity.toPixels(density2 * 0.75f);
    }

    /**
     * Sends pendingOrder to the worker. The snapshot timestamp goes with it as the revision the
     * edit started from. The notice is captured now because saveNotice can change before the task
     * runs. The list is copied so later changes to pendingOrder do not reach the task, and the
     * rebuild shows the busy state.
     */
    public final void applyPending() {
        if (busy || pendingOrder == null || snapshot == null) {
            return;
        }
        busy = true;
        error = "";
        ArrayList requested = new ArrayList(pendingOrder);
        long revision = snapshot.timestamp;
        String notice = saveNotice;
        rebuildViews();
        Runnable task = new LoadTask(this, revision, requested, notice);
        executor.execute(task);
    }

    /**
     * Equal timestamps between the store's cached list and snapshot mean the list is unchanged, so
     * only the preview is redrawn for settings that may have moved. A changed or missing cache
     * triggers a reload, unless local state would be overwritten.
     */
    public final void refreshIfChanged() {
        if (!resumed || destroyed) {
            return;
        }
        TimedList current = store.peekCached();
        if (snapshot != null && current != null && current.timestamp == snapshot.timestamp) {
            updatePreview();
            return;
        }
        if (isBusy() || hasPendingEdit() || retained) {
            return;
        }
        reloadAsync();
    }

    /**
     * Each call gives the view its tag and a freshly generated id. Registering the same tag again
     * replaces the view but keeps the tag's first position in viewsByTag.
     */
    public final void registerView(View view, String tag) {
        view.setTag(tag);
        // Reading the static field makes sure its holder class is initialized.
        Field cachedField = ViewFields.cachedField;
        view.setId(View.generateViewId());
        viewsByTag.put(tag, view);
        // The empty-list add button also gets the focus listener that library rows use.
        if (tag.equals("quick-empty-add")) {
            view.setOnFocusChangeListener(new FocusScaleListener(this, tag, 1));
        }
    }

    /**
     * Drops every unsaved change and reads storage again. It is refused while a read or save is
     * running. Because everything is cleared first, reloadAsync may take the soft path.
     */
    public final void discardPending() {
        if (busy || reloadQueued) {
            return;
        }
        retained = false;
        movingKey = "";
        replaceKey = "";
        afterKey = "";
        pendingOrder = null;
        savedState = null;
        reloadAsync();
    }

    /**
     * Recreates the whole list from order and the edit modes, in this order: error box, count,
     * overflow notice, normal rows, empty state, adjustment section with its unlisted adjustments,
     * library bar and library rows, then the preview. It returns early before onPanelInit has
     * built listContainer.
     */
    public final void rebuildViews() {
        // Outside a move the undo copy is dropped, so the next move records a fresh origin.
        if (movingKey.isEmpty()) {
            moveOrigin = null;
        }
        if (listContainer == null) {
            return;
        }
        // The scroll position is read before the views are removed; the runnable posted at the end
        // runs after the new rows are added.
        scrollY = scrollView.getScrollY();
        scrollTracker.release();
        listContainer.removeAllViews();
        viewsByTag.clear();
        itemViews.clear();
        // busyNow is computed once so every control built in this pass agrees on it.
        boolean busyNow = isBusy();
        boolean mutable = !busyNow;
        restoreButton.setEnabled(!busyNow && !hasPendingEdit());
        restoreButton.setAlpha(1.0f);

        errorContainer.removeAllViews();
        errorContainer.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
        if (!error.isEmpty()) {
            TextView message = makeText(error, 15.36f, 26.112f, -1);
            Toaster.applyStatusIcon(message, 2);
            message.setPadding(dp(17.92f), dp(12.8f), dp(17.92f), dp(12.8f));
            message.setMinHeight(dp(54.144f));
            message.setBackgroundDrawable(activity.createGradientBackground(6.72f, 452984831, 452984831, 1308622847));
            errorContainer.addView(message, new LinearLayout.LayoutParams(-1, -2));
            ViewGroup actions = activity.createRow();
            // The retry-save button appears only for a failed save that has not been retried. When
            // it is absent, the reload button takes the quick-error-retry tag, so defaultFocusKey
            // finds a button whenever error is set.
            if (pendingOrder != null && !retried) {
                AlphaFadeView retry = activity.createButton("重试保存", new ActionRunner(this, 1));
                styleButton(retry);
                registerView(retry, "quick-error-retry");
                actions.addView(retry, new LinearLayout.LayoutParams(0, dp(40.0f), 1.0f));
            }
            AlphaFadeView reload = activity.createButton("重新读取", new ActionRunner(this, 2));
            styleButton(reload);
            registerView(reload, pendingOrder == null || retried ? "quick-error-retry" : "quick-error-read");
            actions.addView(reload, new LinearLayout.LayoutParams(0, dp(40.0f), 1.0f));
            LinearLayout.LayoutParams actionRowParams = new LinearLayout.LayoutParams(-1, -2);
            actionRowParams.topMargin = dp(8.0f);
            actionRowParams.bottomMargin = dp(8.0f);
            errorContainer.addView(actions, actionRowParams);
        }

        countLabel.setText(snapshot == null ? ""
                : "（" + ShortcutStore.countNormalItems(order) + "/8）");
        // Without a snapshot, only a status line is shown: loading while busy, failure otherwise.
        if (snapshot == null) {
            listContainer.addView(makeText(
                    busy ? "正在读取快捷功能…" : "快捷功能读取失败",
                    14.72f,
                    22.08f,
                    -1275068417));
            updatePreview();
            return;
        }
        // A stored list over the limit shows the retained-config notice. It names the entries from
        // the ninth on in the list that withoutAdjustments returns, with desktopSettings removed;
        // for example, ten such entries name the last two. The keep button stays disabled until
        // order is back to at most 8.
        if (snapshot != null && ShortcutStore.countNormalItems(snapshot.items) > 8) {
            StringBuilder overflow = new StringBuilder();
            ArrayList duplicateNormal = ShortcutStore.withoutAdjustments(order);
            duplicateNormal.remove("desktopSettings");
            for (String item : (List<String>) duplicateNormal.subList(Math.min(8, duplicateNormal.size()), duplicateNormal.size())) {
                if (overflow.length() > 0) {
                    overflow.append("  ");
                }
                overflow.append(labelFor(item));
            }
            String message = "旧配置已保留，请选定最多 8 个普通按钮后保存。"
                    + (overflow.length() > 0 ? "未显示：" + overflow : "");
            listContainer.addView(makeText(message, 14.72f, 23.0f, -1));
            AlphaFadeView keep = activity.createButton(
                    "保存保留内容（" + ShortcutStore.countNormalItems(order) + " / 8）",
                    new ActionRunner(this, 0));
            styleButton(keep);
            registerView(keep, "quick-retain-save");
            keep.setEnabled(!busyNow && ShortcutStore.countNormalItems(order) <= 8);
            listContainer.addView(keep, new LinearLayout.LayoutParams(-1, dp(40.0f)));
        }

        // The normal rows come first; adjustment rows get their own section further down.
        for (int index = 0; index < order.size(); index++) {
            if (!ShortcutStore.adjustmentKeys.contains((String) order.get(index))) {
                addManagedRow(index, (String) order.get(index), mutable);
            }
        }
        // An empty order shows a prompt and an add button, which is disabled while busy or
        // editing.
        if (order.isEmpty()) {
            TextView empty = makeText("还没有快捷功能，选择添加功能。", 14.72f, 25.024f, -1275068417);
            empty.setPadding(dp(6.4f), dp(10.24f), dp(6.4f), dp(10.24f));
            listContainer.addView(empty);
            AlphaFadeView addFirst = activity.createButton(
                    "添加功能", new ActionRunner(this, 3));
            styleButton(addFirst);
            registerView(addFirst, "quick-empty-add");
            addFirst.setEnabled(!busyNow && !hasPendingEdit());
            listContainer.addView(addFirst, new LinearLayout.LayoutParams(-1, dp(44.0f)));
        }

        // Counts the adjustment entries in order for the section title, shown against the total
        // number of adjustment keys.
        int adjustmentCount = 0;
        for (String item : (List<String>) order) {
            if (ShortcutStore.adjustmentKeys.contains(item)) {
                adjustmentCount++;
            }
        }
        addPanel(listContainer, 24);
        TextView adjustmentTitle = makeText(
                "快捷调节（" + adjustmentCount + "/" + ShortcutStore.adjustmentKeys.size() + "）",
                17.28f, 25.92f, -1275068417);
        adjustmentTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams adjustmentTitleParams = new LinearLayout.LayoutParams(-1, dp(32.0f));
        adjustmentTitleParams.bottomMargin = dp(8.32f);
        listContainer.addView(adjustmentTitle, adjustmentTitleParams);
        for (int index = 0; index < order.size(); index++) {
            if (ShortcutStore.adjustmentKeys.contains((String) order.get(index))) {
                addManagedRow(index, (String) order.get(index), mutable);
            }
        }
        // Unlisted adjustments are offered inside the adjustment section only outside edit modes;
        // during an edit they move to the library list below.
        if (!hasPendingEdit()) {
            int available = 0;
            for (String item : (List<String>) unlistedItems()) {
                if (ShortcutStore.adjustmentKeys.contains(item)) {
                    addLibraryRow(available, item, mutable);
                    available++;
                }
            }
        }

        addPanel(listContainer, 24);
        libraryBar = activity.createRow();
        libraryBar.setClipChildren(false);
        libraryBar.setClipToPadding(false);
        String libraryTitle;
        // The library title follows the mode: replace, insert after a row, or plain adding.
        if (!replaceKey.isEmpty()) {
            libraryTitle = "替换" + labelFor(replaceKey);
        } else if (!afterKey.isEmpty()) {
            libraryTitle = "在" + labelFor(afterKey) + "后添加";
        } else {
            libraryTitle = "可添加";
        }
        TextView section = makeText(libraryTitle, 17.28f, 25.92f, -1);
        section.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        libraryBar.addView(section, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // When 8 normal items are listed outside an edit, a note says the quota is full and items
        // can only replace.
        if (replaceKey.isEmpty() && afterKey.isEmpty()
                && ShortcutStore.countNormalItems(order) >= 8) {
            libraryBar.addView(makeText("名额已满  可替换", 14.72f, 23.0f, -1275068417),
                    new LinearLayout.LayoutParams(-2, -2));
        }
        // In replace or insert mode, a cancel button is added to the bar and the bar becomes
        // taller.
        if (!replaceKey.isEmpty() || !afterKey.isEmpty()) {
            AlphaFadeView cancelReplace = activity.createButton(
                    replaceKey.isEmpty() ? "取消添加" : "取消替换", new ActionRunner(this, 4));
            styleButton(cancelReplace);
            registerView(cancelReplace, "quick-library-cancel");
            libraryBar.addView(cancelReplace, new LinearLayout.LayoutParams(-2, dp(37.36f)));
        }
        LinearLayout.LayoutParams libraryBarParams = new LinearLayout.LayoutParams(
                -1,
                dp(!replaceKey.isEmpty() || !afterKey.isEmpty() ? 37.36f : 32.0f));
        libraryBarParams.bottomMargin = dp(8.32f);
        listContainer.addView(libraryBar, libraryBarParams);

        // Outside edit modes, adjustments are removed here because they are already listed in the
        // adjustment section.
        ArrayList available = unlistedItems();
        if (!hasPendingEdit()) {
            available.removeAll(ShortcutStore.adjustmentKeys);
        }
        // Library rows are disabled during a move and while busy.
        for (int index = 0; index < available.size(); index++) {
            addLibraryRow(index, (String) available.get(index),
                    !busyNow && movingKey.isEmpty());
        }
        // With nothing left to add, a completion note replaces the rows and the bar's bottom
        // margin grows. The params object is already attached, so the change applies at the next
        // layout.
        if (available.isEmpty()) {
            libraryBarParams.bottomMargin = dp(10.24f);
            TextView completeHint = makeText("已添加全部可用按钮", 14.72f, 25.024f, -1275068417);
            LinearLayout.LayoutParams completeParams = new LinearLayout.LayoutParams(-1, -2);
            completeParams.leftMargin = dp(6.4f);
            completeParams.rightMargin = dp(6.4f);
            listContainer.addView(completeHint, completeParams);
        }
        // A blank spacer at the end leaves room below the last row.
        listContainer.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(26.24f)));
        updatePreview();
        scrollView.post(new ActionRunner(this, 5));
    }

    /**
     * Prefers the focused row if it is a listed normal item other than desktopSettings, else the
     * first such item in order. Returns an empty string when there is none, which disables
     * wouldReplace in addLibraryRow.
     */
    public final String firstManagedKey() {
        String candidate = focusKey;
        if (order.contains(candidate) && !ShortcutStore.adjustmentKeys.contains(candidate)
                && !"desktopSettings".equals(candidate)) {
            return candidate;
        }
        for (String current : (List<String>) order) {
            if (!ShortcutStore.adjustmentKeys.contains(current)
                    && !"desktopSettings".equals(current)) {
                return current;
            }
        }
        return "";
    }

    /**
     * The focused row gets brighter colors; the moving row also gets an extra stroke on top of its
     * background.
     */
    public final void styleItem(View view, String type) {
        boolean selected = type.equals(focusKey);
        int fill = selected ? 486539263 : 234881023;
        int stroke = selected ? 486539263 : 234881023;
        int contentColor = selected ? 1308622847 : 536870911;
        RoundedGradientDrawable background = activity.createGradientBackground(
                15.0f, fill, stroke, contentColor);
        if (type.equals(movingKey)) {
            background.setStroke(dp(1.0f), -1, dp(5.0f), dp(4.0f));
        }
        view.setBackgroundDrawable(background);
    }

    /**
     * Swaps the moving key with its same-group neighbor. Example: with order [a, vol, b], moving b
     * up swaps indices 2 and 0, giving [b, vol, a]. The origin copy is taken only before the first
     * swap. At a group end nothing moves, but the list is still rebuilt and focus restored.
     */
    public final void moveSelected(int direction) {
        int from = order.indexOf(movingKey);
        int to = neighborIndex(movingKey, direction);
        if (from >= 0 && to >= 0) {
            if (moveOrigin == null) {
                moveOrigin = new ArrayList(order);
            }
            Collections.swap(order, from, to);
        }
        rebuildViews();
        requestFocus("managed-" + movingKey, false);
    }

    /**
     * Gives a text button the shared rounded style; the text size is set in raw pixels from
     * density.
     */
    public final void styleButton(AlphaFadeView button) {
        button.setTextSize(0, density * 10.56f);
        button.setPadding(dp(15.08f), 0, dp(15.08f), 0);
        button.setBackgroundDrawable(new RoundedDrawable(
                density, 999.0f, 999.0f, 234881023, 1308622847, false, false));
    }

    /**
     * Entry point for every save. It does nothing while isBusy is true, for example with no
     * snapshot or a save already pending.
     */
    public final void saveList(String focus, String notice, List requested) {
        if (isBusy()) {
            return;
        }
        int retainedLimit = snapshot != null
                ? ShortcutStore.countNormalItems(snapshot.items) : 0;
        // When the stored list exceeded the limit and this is not a restore of defaults, the
        // requested list only replaces order and retained is set. Nothing is written here; the
        // edit modes end and the list is rebuilt.
        if (retainedLimit > 8 && !confirmed
                && !notice.equals("已恢复默认快捷功能")) {
            ArrayList retainedOrder = new ArrayList(requested);
            order.clear();
            order.addAll(retainedOrder);
            retained = true;
            movingKey = "";
            replaceKey = "";
            afterKey = "";
            rebuildViews();
            requestFocus(focus, false);
            return;
        }
        // validateLayout throws IOException for a list it rejects. The message is shown as a toast
        // and order stays unchanged.
        try {
            ShortcutStore.validateLayout(requested);
        } catch (IOException error) {
            showToast(error.getMessage());
            return;
        }
        // A valid save commits the list to order at once and keeps it in pendingOrder until the
        // worker finishes.
        retained = false;
        pendingOrder = new ArrayList(requested);
        order.clear();
        order.addAll(pendingOrder);
        saveFocusKey = focus;
        saveNotice = notice;
        applyPending();
    }

    /**
     * Creates a text view styled through the preview panel's text helper, so list and preview text
     * share one style.
     */
    public final TextView makeText(String value, float sp, float lineDp, int color) {
        TextView view = activity.createTextView(value, 13);
        QuickControlsPanel.applyTextStyle(view, sp, lineDp, density, color);
        return view;
    }

    /**
     * The label language follows the activity's useChineseText flag.
     */
    public final String labelFor(String key) {
        return ShortcutStore.labelFor(key, activity.useChineseText);
    }

    /**
     * Handles d-pad and menu keys while focus is inside this page. Returning false lets the
     * default focus search run. Key-up events for these keys are swallowed so that only key-down
     * acts.
     */
    @Override
    public final boolean onKeyDown(KeyEvent event) {
        int key = event.getKeyCode();
        boolean traversal = (key >= KeyEvent.KEYCODE_DPAD_UP
                && key <= KeyEvent.KEYCODE_DPAD_RIGHT)
                || key == KeyEvent.KEYCODE_MENU;
        if (!rootLayout.hasFocus() || !traversal) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (isBusy()) {
            return false;
        }
        View focused = activity.getCurrentFocus();
        String tag = focused != null && focused.getTag() instanceof String
                ? (String) focused.getTag() : "";
        // The restore button uses default navigation.
        if (tag.equals("quick-restore")) {
            return false;
        }
        // During a move, up and down reorder the list instead of moving focus.
        if (!movingKey.isEmpty() && (key == KeyEvent.KEYCODE_DPAD_UP
                || key == KeyEvent.KEYCODE_DPAD_DOWN)) {
            moveSelected(key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
            return true;
        }
        // Tags look like "managed-<key>" or "action-<key>-<action>".
        String managedKey = "";
        String action = "";
        if (tag.startsWith("managed-")) {
            managedKey = tag.substring(8);
        } else if (tag.startsWith("action-")) {
            String rest = tag.substring(7);
            // lastIndexOf splits off the action name, so keys that contain hyphens stay whole; no
            // action name contains a hyphen.
            int split = rest.lastIndexOf('-');
            managedKey = rest.substring(0, split);
            action = rest.substring(split + 1);
        }
        // Focus is outside the managed rows, for example on library rows or the empty-list button.
        // Up and down step through collectFocusable in registration order, and an unregistered tag
        // has index -1, so down goes to the first entry. Past the top, focus goes to the restore
        // button, or to the library cancel button in replace or insert mode. Left, right and menu
        // are consumed with no effect.
        if (managedKey.isEmpty()) {
            ArrayList focusable = collectFocusable();
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                int target = focusable.indexOf(tag) + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                if (target >= 0 && target < focusable.size()) {
                    requestFocus((String) focusable.get(target), false);
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    if (replaceKey.isEmpty() && afterKey.isEmpty()) {
                        restoreButton.requestFocusFromTouch();
                        return true;
                    }
                    requestFocus("quick-library-cancel", false);
                }
            } else if (key != KeyEvent.KEYCODE_DPAD_LEFT
                    && key != KeyEvent.KEYCODE_DPAD_RIGHT
                    && key != KeyEvent.KEYCODE_MENU) {
                return false;
            }
            return true;
        }

        // The visual order lists normal rows first, then adjustment rows, matching the sections
        // built by rebuildViews.
        ArrayList managedVisual = new ArrayList();
        for (String item : (List<String>) order) {
            if (!ShortcutStore.adjustmentKeys.contains(item)) {
                managedVisual.add(item);
            }
        }
        for (String item : (List<String>) order) {
            if (ShortcutStore.adjustmentKeys.contains(item)) {
                managedVisual.add(item);
            }
        }
        int index = managedVisual.indexOf(managedKey);
        // Menu jumps to the action button chosen by actionFor for this row.
        if (key == KeyEvent.KEYCODE_MENU) {
            requestFocus("action-" + managedKey + "-" + actionFor(managedKey), false);
            return true;
        }
        // Up and down keep the same column: the same action button on the next row when it exists
        // and is enabled, else that row's selection area. Above the first row, focus goes to the
        // restore button. Below the last row, it goes to the next focusable entry registered after
        // this row's selection area.
        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
            int target = index + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
            if (target >= 0 && target < managedVisual.size()) {
                String targetKey = (String) managedVisual.get(target);
                String targetTag = action.isEmpty()
                        ? "managed-" + targetKey : "action-" + targetKey + "-" + action;
                View targetView = (View) viewsByTag.get(targetTag);
                requestFocus(targetView == null || !targetView.isEnabled()
                        ? "managed-" + targetKey : targetTag, false);
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_UP) {
                restoreButton.requestFocusFromTouch();
                return true;
            }
            ArrayList focusable = collectFocusable();
            int next = focusable.indexOf("managed-" + managedKey) + 1;
            if (next > 0 && next < focusable.size()) {
                requestFocus((String) focusable.get(next), false);
                return true;
            }
            return true;
        }
        if (key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return true;
        }
        // Left and right walk a fixed order of the row's enabled controls: the selection area,
        // then the move controls, then the edit actions.
        ArrayList buttons = new ArrayList();
        for (String candidate : new String[]{
                "managed-" + managedKey,
                "action-" + managedKey + "-up",
                "action-" + managedKey + "-down",
                "action-" + managedKey + "-commit",
                "action-" + managedKey + "-cancel",
                "action-" + managedKey + "-add",
                "action-" + managedKey + "-replace",
                "action-" + managedKey + "-remove",
                "action-" + managedKey + "-sort"
        }) {
            View candidateView = (View) viewsByTag.get(candidate);
            if (candidateView != null && candidateView.isEnabled()) {
                buttons.add(candidate);
            }
        }
        // A tag not in the list has index -1, so right moves to the first control and left does
        // nothing.
        int target = buttons.indexOf(tag) + (key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
        if (target >= 0 && target < buttons.size()) {
            requestFocus((String) buttons.get(target), false);
        }
        return true;
    }

    /**
     * Redraws the preview from order and the current settings: key sounds, mute state, language,
     * the magnification flag and a value for each adjustment. The grid is rebuilt only when one of
     * these or order differs from what the panel last drew.
     */
    public final void updatePreview() {
        View preview = previewPanel;
        if (preview == null) {
            return;
        }
        // INVISIBLE keeps the preview's space in the layout while nothing is loaded.
        preview.setVisibility(snapshot == null ? View.INVISIBLE : View.VISIBLE);
        if (snapshot == null) {
            return;
        }
        QuizSettingsStore settings = new QuizSettingsStore(this, 0);
        WallpaperCatalog catalog = WallpaperStore.getInstance(this).copyCatalog();
        QuickControlsPanel panel = previewPanel;
        String selected = focusKey;
        boolean keySounds = settings.isKeySounds();
        boolean muted = catalog.isSoundOnly();
        boolean chinese = activity.useChineseText;
        FocusFrameLayout grid = panel.gridView;
        HostActivity host = panel.context;
        // Volume is shown as a percentage of the stream maximum, with the maximum kept at least 1;
        // for example, level 7 of 15 rounds 46.67 to 47. A missing audio service shows 0.
        AudioManager audioManager = (AudioManager) host.getSystemService("audio");
        int volume = audioManager == null ? 0
                : Math.round(audioManager.getStreamVolume(3) * 100.0f
                / Math.max(1, audioManager.getStreamMaxVolume(3)));
        HashMap values = new HashMap();
        for (String key : (List<String>) ShortcutStore.adjustmentKeys) {
            values.put(key, "volume".equals(key) ? volume : ShortcutStore.readAdjustment(settings, key));
        }
        // Nothing shown in the preview changed: only move the highlight.
        if (order.equals(panel.lastOrder) && keySounds == panel.lastKeySounds
                && muted == panel.lastMuted && values.equals(panel.lastValues)
                && settings.isDockMagnify() == panel.lastMagnify && chinese == panel.lastChinese) {
            panel.highlightPreview(selected);
            return;
        }
        // Records what is drawn for the next comparison; order is copied so that later edits to it
        // count as a change.
        panel.lastOrder = new ArrayList(order);
        panel.lastKeySounds = keySounds;
        panel.lastMuted = muted;
        panel.lastValues = values;
        panel.lastMagnify = settings.isDockMagnify();
        panel.lastChinese = chinese;
        grid.reset();

        // Toggle tiles, three per row.
        ArrayList tiles = ShortcutStore.selectVisible(order);
        // (n + 2) / 3 rounds up: 7 tiles give 3 rows, the last holding one tile and two blank
        // spacers.
        for (int row = 0; row < (tiles.size() + 2) / 3; row++) {
            ViewGroup rowGroup = host.createRow();
            rowGroup.setClipChildren(false);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, panel.dp(64.0f));
            if (row > 0) {
                rowParams.topMargin = panel.dp(8.0f);
            }
            grid.addView(rowGroup, rowParams);
            for (int column = 0; column < 3; column++) {
                int position = row * 3 + column;
                String key = position < tiles.size() ? (String) tiles.get(position) : "";
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
                if (column > 0) {
                    cellParams.leftMargin = panel.dp(8.0f);
                }
                if (key.isEmpty()) {
                    rowGroup.addView(new View(host), cellParams);
                } else {
                    // Only the keySounds and mute tiles can show as on.
                    boolean checked;
                    if ("keySounds".equals(key)) {
                        checked = keySounds;
                    } else {
                        checked = "mute".equals(key) && muted;
                    }
                    LinearLayout tile = host.createColumn();
                    tile.setClipChildren(false);
                    tile.setClipToPadding(false);
                    tile.setGravity(17);
                    tile.setTag("quick-preview-" + key);
                    tile.setContentDescription("预览" + ShortcutStore.labelFor(key, chinese));
                    ImageView icon = panel.createIcon(QuickControlsPanel.iconNameFor(key), 24.0f);
                    tile.addView(icon);
                    TextView label = panel.createLabel(ShortcutStore.labelFor(key, chinese), 16.0f, 22.0f);
                    label.setGravity(17);
                    label.setSingleLine();
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
                    labelParams.topMargin = panel.dp(6.0f);
                    tile.addView(label, labelParams);
                    rowGroup.addView(tile, cellParams);
                    grid.addFocusTarget(tile, tile, new ColorSyncListener(icon, label, 1));
                    LayoutItem item = grid.entries.get(tile);
                    // The grid item's selected flag mirrors checked, and the grid is redrawn only
                    // when the flag changed.
                    if (item != null && item.selected != checked) {
                        item.selected = checked;
                        grid.invalidate();
                    }
                }
            }
        }

        // Slider cards for the adjustment controls.
        ArrayList sliders = ShortcutStore.filterAdjustments(order);
        int size = sliders.size();
        for (int index = 0; index < size; index++) {
            String key = (String) sliders.get(index);
            int value = (Integer) values.get(key);
            // The slider runs from the key's default value to a fixed maximum: 130 for dockScale,
            // 160 for dockMagnification and 100 otherwise.
            int minimum = ShortcutStore.defaultAdjustment(key);
            int maximum = "dockScale".equals(key) ? 130 : "dockMagnification".equals(key) ? 160 : 100;
            // The magnification slider shows disabled text instead of a percentage while
            // magnification is off.
            boolean sliderEnabled = !("dockMagnification".equals(key) && !settings.isDockMagnify());
            LinearLayout card = host.createColumn();
            card.setTag("quick-preview-" + key);
            card.setClipChildren(false);
            card.setClipToPadding(false);
            card.setPadding(panel.dp(12.0f), panel.dp(7.333f), panel.dp(12.0f), panel.dp(7.333f));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, panel.dp(74.667f));
            cardParams.topMargin = panel.dp(8.0f);
            grid.addView(card, cardParams);
            LinearLayout header = host.createRow();
            header.setGravity(16);
            TextView name = panel.createLabel(ShortcutStore.labelFor(key, chinese), 16.0f, 22.0f);
            TextView valueLabel = panel.createLabel(sliderEnabled ? value + "%"
                    : chinese ? "未开启聚焦放大" : "Disabled", 16.0f, 22.0f);
            header.addView(name, new LinearLayout.LayoutParams(0, -1, 1.0f));
            header.addView(valueLabel);
            card.addView(header, new LinearLayout.LayoutParams(-1, panel.dp(20.0f)));
            LinearLayout track = host.createRow();
            track.setGravity(16);
            ImageView lowIcon = panel.createIcon(QuickControlsPanel.iconNameForState(key, false), 24.0f);
            ImageView highIcon = panel.createIcon(QuickControlsPanel.iconNameForState(key, true), 24.0f);
            track.addView(lowIcon);
            LoadingIndicatorView slider = new LoadingIndicatorView(panel,
                    Math.max(0.0f, Math.min(1.0f, (float) (value - minimum) / (maximum - minimum))));
            LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(0, panel.dp(24.0f), 1.0f);
            sliderParams.leftMargin = sliderParams.rightMargin = panel.dp(10.0f);
            track.addView(slider, sliderParams);
            track.addView(highIcon);
            LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(-1, panel.dp(24.0f));
            trackParams.topMargin = panel.dp(16.0f);
            card.addView(track, trackParams);
            grid.addFocusTarget(card, card, new QuizSyncHandler(name, valueLabel, lowIcon, highIcon, slider, 2));
        }
        panel.highlightPreview(selected);
    }

    /**
     * Returns the enabled managed rows, library rows and the empty-list add button in the order
     * they were registered during the last rebuild, which matches their top-to-bottom order in the
     * list. Action buttons and the error, keep and cancel buttons are left out.
     */
    public final ArrayList collectFocusable() {
        ArrayList result = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) viewsByTag.entrySet()) {
            if (((View) entry.getValue()).isEnabled()
                    && (((String) entry.getKey()).startsWith("managed-")
                    || ((String) entry.getKey()).startsWith("library-")
                    || ((String) entry.getKey()).equals("quick-empty-add"))) {
                result.add((String) entry.getKey());
            }
        }
        return result;
    }

    /**
     * Marks this panel as not the root panel of the host.
     */
    @Override
    public final boolean isRootPanel() {
        return false;
    }

    /**
     * An explicit defaultFocus wins over the computed one, and the list is asked to scroll to the
     * top.
     */
    @Override
    public final void onPanelShow() {
        requestFocus(defaultFocus.isEmpty() ? defaultFocusKey() : defaultFocus, true);
    }

    /**
     * Back unwinds one layer at a time. It is ignored while busy; otherwise it discards a pending
     * save, cancels a move, leaves replace or insert mode, or moves focus from the library back to
     * the list. Only after that does it close the activity or return focus to the host's selected
     * button.
     */
    @Override
    public final void handleBack() {
        scrollTracker.hide();
        if (busy) {
            return;
        }
        if (pendingOrder != null) {
            discardPending();
            return;
        }
        if (!movingKey.isEmpty()) {
            cancelMove();
            return;
        }
        if (!replaceKey.isEmpty() || !afterKey.isEmpty()) {
            confirmPending();
            return;
        }
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null && currentFocus.getTag() instanceof String
                && ((String) currentFocus.getTag()).startsWith("library-")) {
            requestFocus(defaultFocusKey(), false);
            return;
        }
        if (hasFocusedButton()) {
            closeActivity();
        } else {
            activity.getSelectedButton().requestFocusFromTouch();
        }
    }

    /**
     * Runs an action that leaves this page. A running save blocks it with a notice and sends focus
     * back to the host's selected button. Otherwise unsaved edits and a failed pending save are
     * dropped, and order is reset to the stored items before the action runs.
     */
    @Override
    public final void postAction(Runnable action) {
        if (busy) {
            showNotice("正在保存快捷功能，请稍候");
            activity.getSelectedButton().requestFocusFromTouch();
            return;
        }
        if (hasPendingEdit() || pendingOrder != null) {
            movingKey = "";
            replaceKey = "";
            afterKey = "";
            pendingOrder = null;
            savedState = null;
            if (snapshot != null) {
                order.clear();
                order.addAll(snapshot.items);
            }
            rebuildViews();
        }
        scrollTracker.release();
        action.run();
    }

    /**
     * Builds the fixed layout once: a header with the count label and restore button, a hidden
     * error container, a scrolling list column and a preview column. listContainer and
     * scrollTracker are created here, and rebuildViews depends on both.
     */
    @Override
    public final void onPanelInit(Bundle savedInstanceState) {
        AppManagementActivity factory = activity;
        store = new ShortcutStore(new File(factory.getFilesDir(), "quick-controls"));
        savedState = savedInstanceState;
        // Without saved state, an intent extra naming a known key becomes a state bundle that
        // selects and focuses that key's row. The non-null savedState also keeps the next reload
        // from taking the soft path.
        if (savedInstanceState == null) {
            String selected = factory.getIntent().getStringExtra("quick-selected");
            if (ShortcutStore.allKeys.contains(selected)) {
                savedState = new Bundle();
                savedState.putString("quick-selected", selected);
                savedState.putString("quick-focus", "managed-" + selected);
                savedState.putBoolean("quick-content-focus", true);
            }
        }
        rootLayout = factory.createRow();
        rootLayout.setGravity(49);
        rootLayout.setClipChildren(false);
        rootLayout.setClipToPadding(false);
        factory.attachToBottomBar(rootLayout);

        ViewGroup organizer = factory.createColumn();
        organizer.setClipChildren(false);
        organizer.setClipToPadding(false);
        rootLayout.addView(organizer, new LinearLayout.LayoutParams(dp(614.4f), -1));
        LinearLayout header = factory.createRow();
        header.setPadding(dp(4.48f), 0, dp(4.48f), 0);
        TextView addedTitle = makeText("已添加", 17.28f, 25.92f, -1275068417);
        addedTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        header.addView(addedTitle, new LinearLayout.LayoutParams(-2, -2));
        countLabel = makeText("", 14.72f, 23.0f, -1275068417);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-2, -2);
        countParams.leftMargin = dp(16.0f);
        header.addView(countLabel, countParams);
        header.addView(new View(factory), new LinearLayout.LayoutParams(0, 1, 1.0f));
        restoreButton = factory.createButton("恢复默认", new ActionRunner(this, 6));
        styleButton(restoreButton);
        registerView(restoreButton, "quick-restore");
        header.addView(restoreButton, new LinearLayout.LayoutParams(-2, dp(37.36f)));
        restoreButton.setOnFocusChangeListener(new FocusChangeListener(6, this));
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, dp(37.36f));
        headerParams.bottomMargin = dp(8.16f);
        organizer.addView(header, headerParams);
        errorContainer = factory.createColumn();
        errorContainer.setVisibility(View.GONE);
        organizer.addView(errorContainer, new LinearLayout.LayoutParams(-1, -2));

        ViewGroup listFrame = new FrameLayout(factory);
        listFrame.setClipChildren(false);
        listFrame.setClipToPadding(false);
        organizer.addView(listFrame, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        scrollView = new ClippingScrollView(factory, 2);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(2);
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        scrollView.setPadding(dp(16.48f), dp(15.84f), dp(16.48f), dp(19.68f));
        listContainer = factory.createColumn();
        listContainer.setClipChildren(false);
        listContainer.setClipToPadding(false);
        scrollView.addView(listContainer, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(-1, -1);
        listParams.setMargins(dp(-12.0f), dp(-12.0f), dp(-12.0f), dp(-12.0f));
        listFrame.addView(scrollView, listParams);

        ViewGroup previewColumn = factory.createColumn();
        previewColumn.setClipChildren(false);
        previewColumn.setClipToPadding(false);
        LinearLayout.LayoutParams previewColumnParams = new LinearLayout.LayoutParams(dp(440.0f), -1);
        previewColumnParams.leftMargin = dp(48.0f);
        rootLayout.addView(previewColumn, previewColumnParams);
        ViewGroup previewHeader = factory.createRow();
        previewHeader.setClipChildren(false);
        previewHeader.setClipToPadding(false);
        TextView previewTitle = makeText("面板预览", 17.28f, 25.92f, -1275068417);
        previewTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        previewHeader.addView(previewTitle, new LinearLayout.LayoutParams(0, -1, 1.0f));
        LinearLayout.LayoutParams previewHeaderParams = new LinearLayout.LayoutParams(-1, dp(37.36f));
        previewHeaderParams.bottomMargin = dp(12.0f);
        previewColumn.addView(previewHeader, previewHeaderParams);
        previewPanel = new QuickControlsPanel(factory);
        previewColumn.addView(previewPanel, new LinearLayout.LayoutParams(-1, -2));
        scrollTracker = new HintBubble(factory);
        // The hint bubble follows scroll changes of the list.
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        ScrollChangeListener scrollListener = new ScrollChangeListener(scrollTracker);
        observer.addOnScrollChangedListener(scrollListener);
        restoreButton.setOnKeyListener(new KeyHandler(7, this));
    }

    /**
     * Marks the page destroyed, detaches and removes the scroll hint bubble, and shuts down the
     * worker. Tasks already queued still run, but reloadAsync returns early from then on, so it
     * does not submit to the shut-down executor.
     */
    @Override
    public final void onPanelPause() {
        destroyed = true;
        HintBubble tracker = scrollTracker;
        tracker.motionSettings.removeListener(tracker);
        tracker.release();
        tracker.context.rootFrame.removeView(tracker);
        executor.shutdown();
    }

    /**
     * Undoes the observer registration made in onPanelRefresh and keeps the scroll offset.
     */
    @Override
    public final void onPanelDestroy() {
        PairingManager.getInstance(activity).removeObserver(settingsListener);
        scrollY = scrollView.getScrollY();
        scrollTracker.hide();
        active = false;
    }

    /**
     * Marks the page active and resumed and registers the settings observer. With a loaded
     * snapshot and local work in progress, it only redraws the preview and restores focus, keeping
     * the unsaved state; otherwise it reads storage again.
     */
    @Override
    public final void onPanelRefresh() {
        active = true;
        resumed = true;
        PairingManager.getInstance(activity).addObserver(settingsListener);
        if (snapshot != null && (hasPendingEdit() || pendingOrder != null || retained)) {
            updatePreview();
            if (!defaultFocus.isEmpty()) {
                requestFocus(defaultFocus, true);
            }
            return;
        }
        reloadAsync();
    }

    /**
     * Writes the page state into outState under quick- keys: focus, edit modes, retained and
     * pending flags, the working order, the snapshot revision (-1 when there is none) and the
     * scroll offset. The focused tag is saved only if focus is inside this page; otherwise
     * defaultFocus is saved.
     */
    @Override
    public final void onPanelCreate(Bundle outState) {
        outState.putBoolean("quick-content-focus", rootLayout.hasFocus());
        outState.putString("quick-selected", focusKey);
        View focused = activity.getCurrentFocus();
        outState.putString("quick-focus", rootLayout.hasFocus()
                && focused != null && focused.getTag() instanceof String
                ? (String) focused.getTag() : defaultFocus);
        outState.putString("quick-save-focus", saveFocusKey);
        outState.putString("quick-save-notice", saveNotice);
        outState.putString("quick-moving", movingKey);
        outState.putString("quick-replace", replaceKey);
        outState.putString("quick-after", afterKey);
        outState.putBoolean("quick-retention", retained);
        outState.putBoolean("quick-pending", pendingOrder != null);
        outState.putLong("quick-revision", snapshot == null ? -1L : snapshot.timestamp);
        outState.putStringArrayList("quick-order", new ArrayList(order));
        outState.putInt("quick-scroll", scrollView.getScrollY());
    }

    /**
     * Clears resumed so that refreshIfChanged stops acting, and releases the hint bubble.
     */
    @Override
    public final void onPanelResume() {
        resumed = false;
        scrollTracker.release();
    }

    /**
     * Passes an empty replace target, so this asks whether any unlisted key can be added without
     * replacing a row.
     */
    public final boolean canAddAny() {
        for (String item : (List<String>) unlistedItems()) {
            if (ShortcutStore.canAddItem(item, "", order)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list on each call, so callers may remove from it; the order follows allItems.
     */
    public final ArrayList unlistedItems() {
        ArrayList result = new ArrayList();
        for (String item : (List<String>) allItems) {
            if (!order.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
