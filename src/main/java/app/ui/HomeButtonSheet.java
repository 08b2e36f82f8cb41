/*
 * Drives a dialog for editing up to three home-screen button slots. open() builds the SheetDialog
 * and queues the first background task on a single worker thread. Each change of mode or data is
 * shown by calling rebuild(), which discards and recreates all content from the fields, and
 * rebuildActions(), which redoes the action row and the D-pad focus links. The sheet has a normal
 * view, a move mode (movingSlots non-null), a catalog picker (catalogMode) and a pending save
 * (pendingSlots non-null). The busy flag marks queued work, and onBack steps out of these modes
 * one at a time before dismissing.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.HomeButtonsSnapshot;
import app.ui.TagKeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HomeButtonSheet {
    public final HostActivity context;
    public final Runnable closeCallback;
    public final Runnable dismissCallback;
    public final HomeButtonStore slotLabels;
    /**
     * A single thread, so tasks queued from the UI run one after another in the order they were
     * submitted, never in parallel.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null while the sheet is closed. open() returns early while it is set, and most other methods
     * return early without it.
     */
    public SheetDialog dialog;
    /**
     * Null right after open(); while it is null, rebuild shows only the loading label or the
     * notice.
     */
    public HomeButtonsSnapshot slotState;
    /**
     * Incremented on every open and copied into each queued background task, so each task carries
     * the session it was started for.
     */
    public int sessionId;
    /**
     * Set before a task is queued. While it is set, startSave and startCommit refuse to start,
     * onBack ignores presses, and buttons and cards are built disabled.
     */
    public boolean busy;
    public boolean catalogMode;
    public String selectedSlot = "";
    public String replaceSlot = "";
    public boolean dismissing;
    /**
     * Non-null means move mode; it holds the working order that is shown in place of
     * slotState.buttons.
     */
    public ArrayList movingSlots;
    /**
     * The revision of slotState when the pending change was requested; retry is offered only while
     * the loaded revision still equals it.
     */
    public long expectedRevision;
    public String targetSlot = "";
    public boolean closeRequested;
    public LinearLayout actionRow;
    public AlphaFadeView closeButton;
    public TextView slotCountText;
    public String noticeText = "";
    public final ArrayList slotViews = new ArrayList();
    public final ArrayList actionViews = new ArrayList();
    /**
     * Maps each tag of the current build to its view in insertion order. It is cleared on every
     * rebuild and pruned of old action buttons in rebuildActions, so lookups by tag see only live
     * views.
     */
    public final LinkedHashMap viewsByTag = new LinkedHashMap();
    public String notice = "";
    /**
     * The button order waiting to be committed. While it is non-null, requestSave refuses new
     * changes and new buttons, cards and catalog tiles are built disabled.
     */
    public ArrayList pendingSlots;
    public String focusedTag = "";
    public int scrollPosition;
    /**
     * The whole bundle from restoreState is kept here, although only focus, scroll and the
     * selected slot are read in this class.
     */
    public Bundle restoredState;
    /**
     * True only during rebuild; it is reset in a finally block so an early return or an exception
     * cannot leave it set.
     */
    public boolean rebuilding;

    public HomeButtonSheet(HostActivity con, Runnable cl, Runnable dm) {
        context = con;
        closeCallback = cl;
        dismissCallback = dm;
        slotLabels = new HomeButtonStore(con);
    }

    /**
     * Steps back one level per press, in priority order: drop a pending save and run startSave
     * again, leave move mode, leave the catalog, and only then dismiss. Nothing happens without a
     * dialog or while busy.
     */
    public final void onBack() {
        SheetDialog dh = dialog;
        if (dh != null && !busy) {
            if (pendingSlots != null) {
                pendingSlots = null;
                movingSlots = null;
                startSave();
                return;
            }
            if (movingSlots != null) {
                movingSlots = null;
                rebuild();
                // The selected card's tag is handed to postRefresh; with an empty selection the
                // tag is just "slot-", which matches no card.
                postRefresh("slot-" + selectedSlot);
                return;
            }
            if (catalogMode) {
                catalogMode = false;
                replaceSlot = "";
                rebuild();
                postRefresh("slot-" + selectedSlot);
                return;
            }
            dh.dialog.dismiss();
        }
    }

    /**
     * Writes the editing state under "home-button-" keys. Focus is saved as the focused view's
     * String tag, or as an empty string when nothing is focused or the tag is not a String.
     */
    public final void saveState(Bundle b) {
        SheetDialog dh = dialog;
        if (dh == null) {
            return;
        }
        View cur = dh.dialog.getCurrentFocus();
        b.putString("home-button-focus", cur != null && cur.getTag() instanceof String ? (String) cur.getTag() : "");
        b.putInt("home-button-scroll", dh.scrollView.getScrollY());
        b.putBoolean("home-button-open", true);
        b.putString("home-button-selected", selectedSlot);
        b.putBoolean("home-button-catalog", catalogMode);
        b.putStringArrayList("home-button-moving", movingSlots);
        // The move revision is written only while moving and when a snapshot exists, recording
        // which list the saved order was derived from.
        if (movingSlots != null && slotState != null) {
            b.putLong("home-button-move-revision", slotState.revision);
        }
        b.putString("home-button-replace", replaceSlot);
        b.putStringArrayList("home-button-pending", pendingSlots);
        b.putLong("home-button-expected", expectedRevision);
        b.putString("home-button-target", targetSlot);
        b.putString("home-button-notice", noticeText);
        b.putBoolean("home-button-close", closeRequested);
    }

    /**
     * Reopens only when the bundle says the sheet was open, and does nothing if a dialog already
     * exists, because open() returns early. Focus tag and scroll are kept in fields, and the
     * selected slot goes to open(), which resets the other mode fields.
     */
    public final void restoreState(Bundle b) {
        if (b != null) {
            if (b.getBoolean("home-button-open")) {
                restoredState = b;
                focusedTag = b.getString("home-button-focus", "");
                scrollPosition = b.getInt("home-button-scroll");
                open(b.getString("home-button-selected"));
            }
        }
    }

    /**
     * Bumps sessionId, resets mode and data fields, builds the dialog and its title row, wires the
     * listeners and shows the dialog. Then startSave() sets busy and queues the first task, so the
     * first rebuild shows the loading label with disabled controls.
     */
    public final void open(String selected) {
        if (dialog != null) {
            return;
        }
        sessionId++;
        busy = false;
        catalogMode = false;
        replaceSlot = "";
        notice = "";
        pendingSlots = null;
        movingSlots = null;
        slotState = null;
        selectedSlot = selected == null ? "" : selected;
        SheetDialog dh = new SheetDialog(context, "首页按钮", null);
        dialog = dh;
        closeButton = dh.addCloseButton("关闭", new DeferredAction6(this, 0));
        dialog.setActionsVisible(false);
        // The title is switched to wrap content with no weight, so the count text inserted at
        // index 1 with weight 1 takes the rest of the header row.
        LinearLayout lin21 = (LinearLayout) dialog.titleView.getParent();
        LinearLayout.LayoutParams lp7 = (LinearLayout.LayoutParams) dialog.titleView.getLayoutParams();
        lp7.width = -2;
        lp7.weight = 0.0F;
        dialog.titleView.setLayoutParams(lp7);
        slotCountText = context.createTextView("", 12);
        slotCountText.setTextSize(0, context.uiScale * 11.52F);
        slotCountText.setTextColor(-1275068417);
        LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(0, -1, 1.0F);
        lp6.leftMargin = context.toPixels(10.0F);
        lin21.addView(slotCountText, 1, lp6);
        dialog.applyFixedSize(440.0F, 212.0F);
        dialog.dialog.setOnCancelListener(new DialogCancelListener(2, this));
        dialog.dialog.setOnKeyListener(new DialogKeyListener(11, this));
        QuietTvUtils.setShowListener(dialog.dialog, new DeferredAction6(this, 0));
        dialog.dialog.setOnDismissListener(new DismissHandler3(9, this));
        dialog.show(null);
        startSave();
    }

    /**
     * Rebuilds all content from the fields. The order is: reset the view lists and tag map, update
     * the header, size the dialog, add the notice and its buttons, then add the loading text, the
     * catalog, or the three slot cards followed by the action row.
     */
    public final void rebuild() {
        LinkedHashMap views = viewsByTag;
        SheetDialog dh = dialog;
        if (dialog == null) {
            return;
        }
        rebuilding = true;
        try {
            dialog.contentLayout.removeAllViews();
            slotViews.clear();
            actionViews.clear();
            actionRow = null;
            views.clear();
            views.put("sheet-close", closeButton);
            // Catalog mode wins over move mode when choosing the title.
            dialog.titleView.setText(catalogMode ? "选择首页按钮" : (movingSlots != null ? "移动首页按钮" : "首页按钮"));
            slotCountText.setText(slotState == null ? "" : slotState.buttons.size() + " / 3");
            // 4 is INVISIBLE, which hides the count in the catalog but keeps its space in the
            // header.
            slotCountText.setVisibility(catalogMode ? 4 : 0);
            closeButton.setText(movingSlots != null ? "取消" : "关闭");
            dh.root.setEnabled(!busy);
            // The height is 420 in the catalog, otherwise 270 with a notice and 212 without; the
            // width stays 440.
            int h = catalogMode ? 420 : notice.isEmpty() ? 212 : 270;
            dh.applyFixedSize(440.0F, h);
            if (!notice.isEmpty()) {
                TextView noticeView = createLabel(notice, 15.36F, 26.112F, -1);
                Toaster.applyStatusIcon(noticeView, 2);
                dialog.contentLayout.addView(noticeView);
                LinearLayout row2 = context.createRow();
                // Retry is only offered while the pending change still matches the loaded revision
                if (pendingSlots != null && slotState != null && slotState.revision == expectedRevision) {
                    AlphaFadeView retry = createButton("重试保存", "retry", new DeferredAction6(this, 4));
                    retry.setEnabled(!busy);
                    row2.addView(retry, new LinearLayout.LayoutParams(0, toPixels(46.08F), 1.0F));
                }
                AlphaFadeView reload = createButton("重新读取", "reload", new DeferredAction6(this, 5));
                reload.setEnabled(!busy);
                row2.addView(reload, new LinearLayout.LayoutParams(0, toPixels(46.08F), 1.0F));
                dialog.contentLayout.addView(row2);
            }

            // Without a snapshot there is nothing to draw; the loading label appears only if no
            // notice already explains the state.
            if (slotState == null) {
                if (notice.isEmpty()) {
                    dialog.contentLayout.addView(createLabel("正在读取首页按钮…", 15.36F, 23.04F, -1275068417));
                }
                return;
            }
            if (catalogMode) {
                buildCatalog();
                return;
            }
            // Move mode draws the working order, so cards reflect moves before they are saved.
            List visibleSlots = movingSlots != null ? movingSlots : slotState.buttons;
            LinearLayout slotRow = context.createRow();
            slotRow.setGravity(49);
            slotRow.setClipChildren(false);
            slotRow.setClipToPadding(false);
            slotRow.setPadding(0, toPixels(8.0F), 0, toPixels(8.0F));
            slotRow.setMinimumHeight(toPixels(132.0F));
            dialog.contentLayout.addView(slotRow, new LinearLayout.LayoutParams(-1, -2));
            // There are always three cards, and missing entries become empty add cards. For
            // example, a two-button list gives cards for entries 0 and 1 plus an empty card at
            // index 2.
            for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
                addSlotCard(slotRow, slotIndex < visibleSlots.size() ? (String) visibleSlots.get(slotIndex) : "", slotIndex);
            }
            actionRow = context.createRow();
            actionRow.setGravity(17);
            actionRow.setClipChildren(false);
            dialog.contentLayout.addView(actionRow, new LinearLayout.LayoutParams(-1, toPixels(46.08F)));
            // The action row and focus links come last because they need every slot card to be in
            // slotViews.
            rebuildActions();
        } finally {
            rebuilding = false;
        }
    }

    /**
     * Replaces only the action buttons. Their tags are removed from viewsByTag before the row is
     * cleared, so stale actions cannot be found by tag; after that, the activated state and all
     * focus links are reset.
     */
    public final void rebuildActions() {
        if (actionRow == null) {
            return;
        }
        LinkedHashMap views = viewsByTag;

        for (Object action : actionViews) {
            views.remove(((View) action).getTag());
        }
        actionViews.clear();
        actionRow.removeAllViews();
        // Move mode shows only a hint, and without a selected slot no actions are added.
        if (movingSlots != null) {
            TextView hint2 = createLabel("左右移动  确定保存  返回取消", 13.44F, 23.04F, -1275068417);
            actionRow.addView(hint2);
        } else if (!selectedSlot.isEmpty()) {
            addActionButton("替换", "replace", new DeferredAction6(this, 1));
            // Move is offered only when there are at least two buttons to reorder.
            if (slotState.buttons.size() > 1) {
                addActionButton("移动", "move", new DeferredAction6(this, 2));
            }
            addActionButton("移除", "remove", new DeferredAction6(this, 3));
        }
        for (Object v2 : slotViews) {
            View s = (View) v2;
            // Activated marks the selected card, and the card's state list draws that state the
            // same way as focus.
            s.setActivated(!selectedSlot.isEmpty() && ("slot-" + selectedSlot).equals(s.getTag()));
        }
        // The focus links below need at least one card.
        if (slotViews.isEmpty()) {
            return;
        }
        // Falls back to the first card when the selection has no card, for example an empty
        // selection whose tag "slot-" is unmapped.
        View selectedView = (View) views.get("slot-" + selectedSlot);
        if (selectedView == null) {
            selectedView = (View) slotViews.get(0);
        }
        closeButton.setNextFocusDownId(selectedView.getId());
        for (int index = 0; index < slotViews.size(); ++index) {
            View s2 = (View) slotViews.get(index);
            // Neighbours are clamped, so the first card's left and the last card's right point to
            // themselves. For example, with three cards, card 0 links left to 0 and right to 1.
            s2.setNextFocusLeftId(((View) slotViews.get(Math.max(0, index - 1))).getId());
            s2.setNextFocusRightId(((View) slotViews.get(Math.min(slotViews.size() - 1, index + 1))).getId());
            s2.setNextFocusUpId(closeButton.getId());
            // Down goes to the first action, or to the close button when there are no actions.
            s2.setNextFocusDownId((actionViews.isEmpty() ? closeButton : (View) actionViews.get(0)).getId());
        }
        for (int index2 = 0; index2 < actionViews.size(); ++index2) {
            View action2 = (View) actionViews.get(index2);
            action2.setNextFocusLeftId(((View) actionViews.get(Math.max(0, index2 - 1))).getId());
            action2.setNextFocusRightId(((View) actionViews.get(Math.min(actionViews.size() - 1, index2 + 1))).getId());
            action2.setNextFocusUpId(selectedView.getId());
            // Down points at the button itself, so focus cannot leave the bottom row downward.
            action2.setNextFocusDownId(action2.getId());
        }
    }

    /**
     * Builds a fixed-size pill. Only buttons after the first get a left gap, which is why the
     * empty check comes before the add.
     */
    public final void addActionButton(String l, String t, Runnable r) {
        AlphaFadeView b = (AlphaFadeView) createButton(l, t, r);
        b.setPadding(toPixels(13.8F), 0, toPixels(13.8F), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(toPixels(82.0F), toPixels(38.4F));
        if (!actionViews.isEmpty()) {
            lp.leftMargin = toPixels(12.0F);
        }
        actionRow.addView(b, lp);
        actionViews.add(b);
    }

    /**
     * Shared button factory. It registers the tag in viewsByTag and assigns a generated id, which
     * the focus links need because setNextFocus*Id works by id. Buttons are built disabled while
     * busy or while a save is pending.
     */
    public final AlphaFadeView createButton(String l, String t, Runnable r) {
        AlphaFadeView b = context.createButton(l, r);
        b.setTag(t);
        b.setId(View.generateViewId());
        b.setFocusableInTouchMode(true);
        b.setTextSize(0, context.uiScale * 11.712F);
        int pad = toPixels(18.28F);
        b.setPadding(pad, 0, pad, 0);
        b.setBackgroundDrawable(new RoundedDrawable(context.uiScale, 999.0F, 999.0F, 234881023, 536870911, false, false));
        b.setEnabled(!busy && pendingSlots == null);
        viewsByTag.put(t, b);
        return b;
    }

    /**
     * Queues a DispatchRunnable with the target tag on the content layout's message queue, so it
     * runs after the current build. Ignored when there is no dialog.
     */
    public final void postRefresh(String target) {
        SheetDialog dh = dialog;
        if (dh == null) {
            return;
        }
        dh.contentLayout.post(new DispatchRunnable(this, target, 15));
    }

    /**
     * Sets busy before rebuild so the rebuilt controls come out disabled, then queues
     * ScrollOrLoadRunnable with the current sessionId. A call while busy is dropped.
     */
    public final void startSave() {
        if (busy) {
            return;
        }
        busy = true;
        int session = sessionId;
        rebuild();
        ScrollOrLoadRunnable task = new ScrollOrLoadRunnable(this, session, 1);
        worker.execute(task);
    }

    /**
     * Builds one column: a focusable card holding an icon, then a label. An empty key makes an add
     * card tagged "slot-empty-" plus the index; other cards are tagged "slot-" plus the key, so
     * rebuildActions can find the selected one.
     */
    public final void addSlotCard(LinearLayout row, String key, int index) {
        boolean empty = key.isEmpty();
        LinearLayout cell = context.createColumn();
        cell.setGravity(1);
        cell.setClipChildren(false);
        FrameLayout button = new FrameLayout(context);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setClickable(true);
        button.setOnTouchListener(new ClickTouchListener(button));
        // 393216 is FOCUS_BLOCK_DESCENDANTS, so the card takes focus rather than its icon.
        button.setDescendantFocusability(393216);
        button.setTag(empty ? TagKeys.concat("slot-empty-", index) : "slot-" + key);
        button.setId(View.generateViewId());
        button.setContentDescription(empty ? "添加首页按钮  位置 " + (index + 1) : "编辑" + HomeButtonStore.buttonLabel(key, context.isPrimaryPage()));
        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so disabled is checked first and the
        // empty state set comes last as the catch-all. Focus and activation look the same, and
        // only while the window has focus.
        bg.addState(new int[] { -android.R.attr.state_enabled }, createSlotBackground(empty, false, false));
        bg.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_window_focused },
                createSlotBackground(empty, true, true));
        bg.addState(new int[] { android.R.attr.state_activated, android.R.attr.state_window_focused },
                createSlotBackground(empty, true, true));
        bg.addState(new int[0], createSlotBackground(empty, false, true));
        button.setBackgroundDrawable(bg);
        // Empty cards are disabled during a move, and all cards are disabled while busy or while a
        // save is pending.
        button.setEnabled(!busy && pendingSlots == null && !(empty && movingSlots != null));
        String rowKey = (String) button.getTag();
        viewsByTag.put(rowKey, button);
        slotViews.add(button);
        ImageView icon = new ImageView(context);
        icon.setDuplicateParentStateEnabled(true);
        // "control" and "settings" use dedicated icons
        icon.setImageDrawable(new VectorIcon(empty ? "plus"
                : key.equals("control") ? "header-control"
                : key.equals("settings") ? "desktop-layout" : QuickControlsPanel.iconNameFor(key)));
        button.addView(icon, new FrameLayout.LayoutParams(toPixels(33.28F), toPixels(33.28F), 17));
        cell.addView(button, new LinearLayout.LayoutParams(toPixels(88.0F), toPixels(88.0F)));
        TextView label = createLabel(empty ? "添加首页按钮" : HomeButtonStore.buttonLabel(key, context.isPrimaryPage()), 15.36F, 23.04F, -1);
        label.setGravity(17);
        LinearLayout.LayoutParams lp9 = new LinearLayout.LayoutParams(-1, -2);
        lp9.topMargin = toPixels(8.0F);
        cell.addView(label, lp9);
        LinearLayout.LayoutParams lp10 = new LinearLayout.LayoutParams(toPixels(140.8F), -2);
        // There is a gap before every card except the first.
        if (index > 0) {
            lp10.leftMargin = toPixels(19.2F);
        }
        row.addView(cell, lp10);
        button.setOnFocusChangeListener(new FocusDispatcher(this, key, 11));
        button.setOnClickListener(new SlotClickListener(this, key, empty));
        cell.setOnClickListener(new ClickListener(6, button));
    }

    /**
     * Saves only a real reorder. An equal list just leaves move mode and refocuses the selected
     * card. A new list is passed, so the pending list is separate from movingSlots.
     */
    public final void confirmMove() {
        if (movingSlots == null) {
            return;
        }
        if (!movingSlots.equals(slotState.buttons)) {
            requestSave(new ArrayList(movingSlots), selectedSlot, "按钮顺序已保存");
        } else {
            movingSlots = null;
            rebuild();
            postRefresh("slot-" + selectedSlot);
        }
    }

    /**
     * Returns the tag of the first pinnable button not yet added, in pinnableButtons order. For
     * example, with [a, b, c] and a added, it returns "catalog-b"; when all are added, it returns
     * the back button's tag.
     */
    public final String firstCatalogTag() {
        for (String key : (List<String>) HomeButtonStore.pinnableButtons) {
            if (!slotState.buttons.contains(key)) {
                return TagKeys.concat("catalog-", key);
            }
        }
        return "catalog-back";
    }

    /**
     * Allows only one change at a time and is refused while busy or pending. It records the loaded
     * revision as the expected one, sets the target, clears closeRequested and stores the message
     * in noticeText before committing.
     */
    public final void requestSave(ArrayList next, String target, String message) {
        if (busy || pendingSlots != null) {
            return;
        }
        pendingSlots = next;
        expectedRevision = slotState.revision;
        targetSlot = target;
        closeRequested = false;
        noticeText = message;
        startCommit();
    }

    /**
     * Lays the pinnable buttons out three per row, followed by a right-aligned back button.
     */
    public final void buildCatalog() {
        LinearLayout column = context.createColumn();
        column.setPadding(toPixels(3.84F), toPixels(3.84F), toPixels(3.84F), toPixels(3.84F));
        dialog.contentLayout.addView(column);
        LinearLayout row = null;
        for (int index = 0; index < HomeButtonStore.pinnableButtons.size(); ++index) {
            // A new row starts at indexes 0, 3, 6 and so on. row is never null below because index
            // 0 always creates one.
            if (index % 3 == 0) {
                row = context.createRow();
                row.setClipChildren(false);
                LinearLayout.LayoutParams lp12 = new LinearLayout.LayoutParams(-1, -2);
                if (index > 0) {
                    lp12.topMargin = toPixels(9.6F);
                }
                column.addView(row, lp12);
            }
            String key = (String) HomeButtonStore.pinnableButtons.get(index);
            LinearLayout button = context.createColumn();
            button.setGravity(17);
            button.setPadding(toPixels(7.4F), toPixels(11.24F), toPixels(7.4F), toPixels(11.24F));
            button.setTag("catalog-" + key);
            button.setId(View.generateViewId());
            button.setContentDescription(HomeButtonStore.buttonLabel(key, context.isPrimaryPage()));
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.setClickable(true);
            button.setOnTouchListener(new ClickTouchListener(button));
            button.setDescendantFocusability(393216);
            // A tile is enabled only if nothing is busy or pending, its button is not already
            // added, and there is room: either a slot is being replaced or fewer than three
            // buttons exist. For example, with three buttons and no replaceSlot, every unadded
            // tile is disabled.
            button.setEnabled(!busy && pendingSlots == null && !slotState.buttons.contains(key) && (!replaceSlot.isEmpty() || slotState.buttons.size() < 3));
            button.setAlpha(1.0F);
            button.setBackgroundDrawable(new RoundedDrawable(context.uiScale, 7.68F, 7.68F, 234881023, 536870911, false, false));
            String buttonKey = "catalog-" + key;
            viewsByTag.put(buttonKey, button);
            ImageView icon = new ImageView(context);
            icon.setDuplicateParentStateEnabled(true);
            icon.setImageDrawable(new VectorIcon(key.equals("control") ? "header-control"
                    : key.equals("settings") ? "desktop-layout" : QuickControlsPanel.iconNameFor(key)));
            button.addView(icon, new LinearLayout.LayoutParams(toPixels(24.0F), toPixels(24.0F)));
            TextView label = createLabel(HomeButtonStore.buttonLabel(key, context.isPrimaryPage()), 14.72F, 20.608F, -1);
            label.setDuplicateParentStateEnabled(true);
            label.setTextColor(RoundedDrawable.buildStateList(-1));
            LinearLayout.LayoutParams lp11 = new LinearLayout.LayoutParams(-2, -2);
            lp11.topMargin = toPixels(7.04F);
            button.addView(label, lp11);
            if (slotState.buttons.contains(key)) {
                TextView state = createLabel("已添加", 10.88F, 15.232F, -1275068417);
                LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(-2, toPixels(15.232F));
                lp8.topMargin = toPixels(7.04F);
                button.addView(state, lp8);
            }

            // Rows that contain an already added button are taller to fit the extra label
            boolean selectedRow = false;
            // rowStart is the first index of this tile's row (index 4 gives 3), and the scan is
            // clamped to the list size for a short last row.
            int rowStart = index / 3 * 3;
            for (int rowIndex = rowStart; rowIndex < Math.min(rowStart + 3, HomeButtonStore.pinnableButtons.size()); ++rowIndex) {
                selectedRow |= slotState.buttons.contains(HomeButtonStore.pinnableButtons.get(rowIndex));
            }
            LinearLayout.LayoutParams lp13 = new LinearLayout.LayoutParams(0, toPixels(selectedRow ? 95.187F : 80.64F), 1.0F);
            if (index % 3 > 0) {
                lp13.leftMargin = toPixels(9.6F);
            }
            row.addView(button, lp13);
            button.setOnClickListener(new ClickDispatcher(this, key, 7));
        }
        // Pads a short last row with blank spacers so its tiles keep the width of a full row. For
        // example, 7 buttons leave remainder 1, and two spacers are added.
        int remainder = HomeButtonStore.pinnableButtons.size() % 3;
        if (remainder > 0) {
            while (remainder < 3) {
                android.view.View spacer = new android.view.View(context);
                LinearLayout.LayoutParams lp14 = new LinearLayout.LayoutParams(0, 1, 1.0F);
                lp14.leftMargin = toPixels(9.6F);
                row.addView(spacer, lp14);
                remainder++;
            }
        }
        AlphaFadeView back = createButton("返回", "catalog-back", new DeferredAction6(this, 0));
        LinearLayout.LayoutParams lp8b = new LinearLayout.LayoutParams(-2, toPixels(46.08F));
        lp8b.topMargin = toPixels(24.0F);
        // 5 is RIGHT, which puts the back button at the right edge.
        lp8b.gravity = 5;
        dialog.contentLayout.addView(back, lp8b);
    }

    /**
     * Requires a pending change and no queued task. It captures sessionId and expectedRevision
     * before queuing, clears the notice, rebuilds with busy set so controls are disabled, and
     * hands BackgroundTask a new list copied from pendingSlots.
     */
    public final void startCommit() {
        if (busy || pendingSlots == null) {
            return;
        }
        busy = true;
        int session = sessionId;
        long revision = expectedRevision;
        notice = "";
        rebuild();
        ArrayList snapshot = new ArrayList(pendingSlots);
        BackgroundTask task = new BackgroundTask(this, revision, snapshot, session);
        worker.execute(task);
    }

    public final TextView createLabel(String text, float size, float lineHeight, int color) {
        TextView t = context.createTextView(text, 12);
        QuickControlsPanel.applyTextStyle(t, size, lineHeight, context.uiScale, color);
        return t;
    }

    /**
     * Shape 1 is OVAL. Focused cards get a white fill and no stroke; others are transparent with a
     * thin stroke, dashed 4 by 4 for empty cards. Only an active empty card uses the other stroke
     * colour.
     */
    public final GradientDrawable createSlotBackground(boolean empty, boolean focused, boolean active) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(1);
        d.setColor(focused ? -1 : 0);
        int stroke = active && empty ? 1308622847 : 536870911;
        if (!focused) {
            if (empty) {
                // The stroke is never thinner than one pixel at low densities.
                d.setStroke(Math.max(1, toPixels(0.96F)), stroke, toPixels(4.0F), toPixels(4.0F));
            } else {
                d.setStroke(Math.max(1, toPixels(0.96F)), stroke);
            }
        }
        return d;
    }

    /**
     * Every size in this sheet is scaled by 0.75 first; for example, toPixels(88) passes 66 to
     * context.toPixels.
     */
    public final int toPixels(float value) {
        return context.toPixels(value * 0.75F);
    }
}
