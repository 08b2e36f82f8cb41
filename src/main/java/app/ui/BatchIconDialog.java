/*
 * Builds and refreshes a sheet for replacing app icons in bulk. It lists the catalog rows under
 * three tabs: "ready", "pending", and a catch-all for every other status. Each row has a checkbox,
 * icons loaded on one background worker, and a localized description. populate rebuilds every view
 * from catalog, manualPicks, replaceCustom and currentTab, and selectTab switches the tab and
 * calls populate again. populate returns early until catalog is set, and it also needs custom,
 * contentRoot and summaryText to be assigned. close cancels taskQueue, dismisses both dialogs and
 * shuts the worker down.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import compat.ViewFields;
import app.graphics.DrawableTint;
import home.quiet.tv.AppManagementActivity;
import compat.IconLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BatchIconDialog {
    public final Context context;
    public final String packageName;
    public final String styleKey;
    public final String language;
    public final AppManagementActivity activity;
    public final IconActionRunner presets;
    /**
     * Cancelled by every close call that runs before finished is set.
     */
    public final DownloadHandle taskQueue = new DownloadHandle(null);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs icon and thumbnail loads one at a time, in the order populate submits
     * them; close shuts it down after setting released, which makes populate return early.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Raw map from package name to a chosen library path, read back as a String at libraryPath;
     * its size labels the apply button and an empty map disables it.
     */
    public final LinkedHashMap manualPicks = new LinkedHashMap();
    public SheetDialog preview;
    public SheetDialog custom;
    public LinearLayout contentRoot;
    public TextView summaryText;
    public WeatherGpuResources catalog;
    /**
     * True only while populate rebuilds the views, so selectTab ignores requests made during a
     * rebuild.
     */
    public boolean rendering;
    /**
     * Set once by close so that the dialog dismissal and worker shutdown run at most once.
     */
    public volatile boolean released;
    /**
     * When set, close returns at once without cancelling anything.
     */
    public volatile boolean finished;
    public volatile boolean stopping;
    public volatile boolean cancelled;
    /**
     * "ready" and "pending" show rows with that exact status; any other value, such as "kept",
     * shows the remaining rows.
     */
    public String currentTab = "ready";
    /**
     * While false, rows that already have a custom icon stay disabled and their description asks
     * for replacement to be enabled.
     */
    public boolean replaceCustom;

    public BatchIconDialog(AppManagementActivity activity, AppManagementActivity context, String packageName, String styleKey, String language, IconActionRunner presets) {
        this.activity = activity;
        this.context = context;
        this.packageName = packageName;
        this.styleKey = styleKey;
        this.language = language;
        this.presets = presets;
    }

    /**
     * Synchronized so that concurrent calls cannot both pass the released check. A repeated call
     * still sets stopping and cancels taskQueue, but it skips the dismissal.
     */
    public final synchronized void close() {
        if (this.finished) {
            return;
        }
        this.stopping = true;
        this.taskQueue.cancel();
        if (this.released) {
            return;
        }
        this.released = true;
        SheetDialog previewDialog = this.preview;
        if (previewDialog != null) {
            previewDialog.dialog.dismiss();
        }
        SheetDialog sheetDialog = this.custom;
        // The field is cleared and the dismiss listener removed before dismissing, so that
        // dismissal does not run whatever listener was attached.
        this.custom = null;
        if (sheetDialog != null) {
            sheetDialog.dialog.setOnDismissListener(null);
            sheetDialog.dialog.dismiss();
        }
        // shutdown lets loads already queued finish but accepts no new tasks.
        this.worker.shutdown();
    }

    /**
     * Counts with the same rule populate uses to hide rows, so tab counts always match the rows
     * shown. Example: statuses ready, pending, missing and current give ready=1, pending=1 and
     * kept=2.
     */
    public final int countByState(String state) {
        int count = 0;
        for (ChoiceItem item : (List<ChoiceItem>) this.catalog.rows) {
            boolean shouldCount = state.equals("ready") ? item.status.equals("ready") : state.equals("pending") ? item.status.equals("pending") : !item.status.equals("ready") && !item.status.equals("pending");
            if (shouldCount) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Maps a match-reason code to a label, and any unknown code falls back to "Matched"; a null
     * reason throws NullPointerException from the string switch.
     */
    public final String matchReason(String reason) {
        switch(reason) {
            case "original":
                return localize("原图生成外框", "Frame from app icon");
            case "package":
                return localize("包名匹配", "Package match");
            case "confirmed":
                return localize("已确认主题", "Confirmed theme");
            case "bilingual":
                return localize("中英文名称匹配", "Bilingual name");
            case "suffix":
                return localize("版本名称近似", "Edition name variant");
            case "name":
                return localize("名称匹配", "Name match");
            case "format":
                return localize("名称格式近似", "Name format variant");
            case "similar":
                return localize("名称近似", "Similar name");
            default:
                return localize("已匹配", "Matched");
        }
    }

    /**
     * Picks a base text by status, and only pending and unmatched rows depend on manualPicks.
     * Statuses not listed, such as "ready", fall to matchReason. The suffix is added only for
     * custom rows while replaceCustom is off, the status is not "current" and candidates exist.
     * Example: ready, reason "package", custom, replacement off, candidates present gives "Package
     * match  Enable custom icon replacement".
     */
    public final String describeState(ChoiceItem item) {
        String base;
        String state = item.status;
        String reason = item.reason;
        String key = item.packageName;
        switch(state) {
            case "missing":
                base = localize("当前风格暂无此图标", "Unavailable in this style");
                break;
            case "current":
                base = localize("已是当前图标", "Already applied");
                break;
            case "pending":
                base = matchReason(reason) + "  " + localize(this.manualPicks.containsKey(key) ? "已选择" : "请确认", this.manualPicks.containsKey(key) ? "Selected" : "Review");
                break;
            case "custom":
                base = localize("已有自定义图标", "Existing custom icon");
                break;
            case "unmatched":
                if (this.manualPicks.containsKey(key)) {
                    base = localize("已手动选图", "Icon selected manually");
                } else if (((ArrayList) this.catalog.candidates(item)).isEmpty()) {
                    base = localize("未匹配  当前组合暂无图标", "No match  No artwork in this combination");
                } else {
                    base = localize("未匹配，可从图库选图", "No match, choose from library");
                }
                break;
            default:
                base = matchReason(reason);
        }
        return item.custom && !this.replaceCustom && !state.equals("current") && !((ArrayList) this.catalog.candidates(item)).isEmpty()
            ? base + "  " + localize("需开启替换自定义图标", "Enable custom icon replacement")
            : base;
    }

    public final void populate(String focusTag) {
        if (this.released || this.catalog == null) {
            return;
        }
        // Cleared again at the end; an exception in between would leave it set and block
        // selectTab.
        this.rendering = true;
        // All three containers are emptied first so repeated calls do not stack duplicate tabs,
        // rows or buttons.
        this.custom.contentLayout.removeAllViews();
        this.custom.buttonBar.removeAllViews();
        this.contentRoot.removeAllViews();
        this.contentRoot.setVisibility(0);
        this.summaryText.setText(localize("已读取 " + ((List) this.catalog.rows).size() + " 个应用", ((List) this.catalog.rows).size() + " apps"));
        LinearLayout tabs = this.activity.createRow();
        tabs.setPadding(this.activity.toPixels(0.75F), this.activity.toPixels(0.75F), this.activity.toPixels(0.75F), this.activity.toPixels(0.75F));
        tabs.setBackgroundDrawable(this.activity.createGradientBackground(999.0F, 234881023, 234881023, 536870911));
        // "kept" matches no status; it selects the catch-all group in countByState and in the row
        // filter below.
        String[] keys = new String[]{"ready", "pending", "kept"};
        String[] labels = new String[]{localize("可替换 ", "Replaceable ") + this.countByState("ready"), localize("待确认 ", "Review ") + this.countByState("pending"), localize("已保留 ", "Kept ") + this.countByState("kept")};
        View activeTabView = null;
        int k = 0;
        while (k < keys.length) {
            String key = keys[k];
            boolean active = this.currentTab.equals(key);
            AlphaFadeView tabView = this.activity.createButton(labels[k], new DispatchRunnable(this, key, 23));
            // index keeps k from before the increment, so labels[index] is the same label passed
            // to createButton.
            int index = k++;
            Field viewField = ViewFields.cachedField;
            tabView.setId(View.generateViewId());
            tabView.setTag("batch-tab-" + key);
            tabView.setOnFocusChangeListener(new FocusDispatcher(this, key, 13));
            // The active tab view is kept to link D-pad focus with the first selectable row
            // further down.
            if (active) {
                activeTabView = tabView;
            }

            tabView.setContentDescription(labels[index] + (active ? localize("  已选择", "  Selected") : ""));
            tabView.setTextSize(0, 11.52F * this.activity.uiScale);
            tabView.setPadding(this.activity.toPixels(6.0F), 0, this.activity.toPixels(6.0F), 0);
            // The active tab gets a fixed text color and a filled background; the others use a
            // state list.
            tabView.setTextColor(active ? ColorStateList.valueOf(-436207616) : RoundedDrawable.buildStateList(-1275068417));
            tabView.setBackgroundDrawable(new RoundedDrawable(this.activity.uiScale, 999.0F, active ? -1 : 0, false));
            tabs.addView(tabView, new LinearLayout.LayoutParams(0, -1, 1.0F));
        }

        this.contentRoot.addView(tabs, new LinearLayout.LayoutParams(0, -1, 1.0F));
        View divider = new View(this.activity);
        divider.setBackgroundColor(1308622847);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(this.activity.toPixels(0.75F), this.activity.toPixels(16.0F));
        dividerParams.leftMargin = dividerParams.rightMargin = this.activity.toPixels(8.0F);
        this.contentRoot.addView(divider, dividerParams);
        SettingsRow customOption = new SettingsRow(this.activity, localize("替换自定义图标", "Custom icons"), "");
        customOption.hideIcon();
        customOption.setTextSizes(11.52F, 10.56F);
        customOption.setPadding(this.activity.toPixels(9.6F), 0, this.activity.toPixels(9.6F), 0);
        customOption.setValueText(this.replaceCustom ? localize("替换", "Replace") : localize("保留", "Keep"));
        customOption.updateState(this.replaceCustom);
        customOption.setOnClickListener(new ClickListener(8, this));
        customOption.setTag("batch-cover-custom");
        this.contentRoot.addView(customOption, new LinearLayout.LayoutParams(this.activity.toPixels(183.0F), -1));
        LinearLayout list = this.activity.createColumn();
        list.setTag("batch-list");
        list.setClipChildren(false);
        list.setClipToPadding(false);
        this.custom.contentLayout.addView(list, new LinearLayout.LayoutParams(-1, -2));
        // count tracks only visible rows; it places separators before the second and later rows,
        // and a zero count shows the empty-group message.
        int count = 0;
        boolean firstFocusable = true;

        for (ChoiceItem item : (List<ChoiceItem>) this.catalog.rows) {
            // Same grouping as countByState: rows outside the current tab are skipped entirely.
            boolean hiddenRow = this.currentTab.equals("ready") ? !item.status.equals("ready") : (this.currentTab.equals("pending") ? !item.status.equals("pending") : item.status.equals("ready") || item.status.equals("pending"));
            if (hiddenRow) {
                continue;
            }
            ++count;
            if (count > 1) {
                View separator = new View(this.activity);
                separator.setBackgroundColor(536870911);
                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(-1, this.activity.toPixels(0.5F));
                list.addView(separator, separatorParams);
            }

            LinearLayout row = this.activity.createRow();
            row.setTag("batch-choice-" + item.packageName);
            row.setPadding(this.activity.toPixels(8.0F), this.activity.toPixels(4.0F), this.activity.toPixels(8.0F), this.activity.toPixels(4.0F));
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
            row.setBackgroundDrawable(this.activity.createButtonBackground());
            row.setOnTouchListener(new ClickTouchListener(row));
            CheckBox checkBox = new CheckBox(this.activity);
            // The checkbox reflects manualPicks only and cannot take focus or clicks;
            // duplicate-parent state makes it follow the row, which handles the click.
            checkBox.setChecked(this.manualPicks.containsKey(item.packageName));
            checkBox.setFocusable(false);
            checkBox.setClickable(false);
            checkBox.setDuplicateParentStateEnabled(true);
            // StateListDrawable uses the first entry that matches, so the more specific state sets
            // come first and the empty set at the end is the fallback.
            StateListDrawable checkState = new StateListDrawable();
            checkState.addState(new int[]{-16842910, 16842912}, this.makeCheckDrawable(true, false, false));
            checkState.addState(new int[]{-16842910}, this.makeCheckDrawable(false, false, false));
            checkState.addState(new int[]{16842912, 16842908, 16842909}, this.makeCheckDrawable(true, true, true));
            checkState.addState(new int[]{16842912}, this.makeCheckDrawable(true, false, true));
            checkState.addState(new int[]{16842908, 16842909}, this.makeCheckDrawable(false, true, true));
            checkState.addState(new int[0], this.makeCheckDrawable(false, false, true));
            checkBox.setButtonDrawable(checkState);
            checkBox.setPadding(0, 0, 0, 0);
            checkBox.setMinWidth(0);
            checkBox.setMinHeight(0);
            Field viewField = ViewFields.cachedField;
            checkBox.setImportantForAccessibility(2);
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(this.activity.toPixels(24.0F), this.activity.toPixels(32.0F));
            checkParams.rightMargin = this.activity.toPixels(12.0F);
            row.addView(checkBox, checkParams);
            ImageView libraryIcon = new ImageView(this.activity);
            libraryIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The image is filled in by the worker thread, so the row appears before its icon
            // does.
            this.worker.execute(new IconLoadTask2(this, item, libraryIcon, 1));
            row.addView(libraryIcon, new LinearLayout.LayoutParams(this.activity.toPixels(56.0F), this.activity.toPixels(31.5F)));
            LinearLayout label = this.activity.createColumn();
            label.setDuplicateParentStateEnabled(true);
            TextView title = this.activity.createTextView(item.name, 12);
            title.setTextSize(0, 13.44F * this.activity.uiScale);
            title.setDuplicateParentStateEnabled(true);
            title.setTextColor(RoundedDrawable.buildStateList(-1));
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            label.addView(title);
            TextView reason = this.activity.createTextView(this.describeState(item), 10);
            reason.setSingleLine(true);
            reason.setEllipsize(TextUtils.TruncateAt.END);
            reason.setTextSize(0, 11.52F * this.activity.uiScale);
            reason.setDuplicateParentStateEnabled(true);
            reason.setTextColor(item.status.equals("ready") ? RoundedDrawable.createStateList(-7934036, -15309516) : RoundedDrawable.buildStateList(-1275068417));
            label.addView(reason);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            textParams.leftMargin = this.activity.toPixels(14.0F);
            row.addView(label, textParams);

            // A manual pick overrides the catalog's suggested icon id for both the thumbnail
            // lookup and the check below.
            String libraryPath;
            if (this.manualPicks.containsKey(item.packageName)) {
                libraryPath = (String)this.manualPicks.get(item.packageName);
            } else {
                libraryPath = item.iconId;
            }

            // The library thumbnail is added only when findMatch finds an entry; it is 64 wide for
            // "rectangle" textureIds and 36 otherwise.
            IconSet libraryEntry = this.catalog.findMatch(libraryPath);
            ImageView libraryThumb;
            LinearLayout.LayoutParams libraryThumbParams;
            if (libraryEntry != null) {
                libraryThumb = new ImageView(this.activity);
                libraryThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                libraryThumbParams = new LinearLayout.LayoutParams(this.activity.toPixels("rectangle".equals(this.catalog.textureIds) ? 64.0F : 36.0F), this.activity.toPixels(36.0F));
                row.addView(libraryThumb, libraryThumbParams);
                this.worker.execute(new DispatchTask4(this, libraryEntry, libraryThumb, 17));
            }

            // A second thumbnail is added when ComponentChecker.check accepts the path and the row
            // has no custom icon.
            if (ComponentChecker.check(libraryPath) && !item.custom) {
                libraryThumb = new ImageView(this.activity);
                libraryThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                libraryThumbParams = new LinearLayout.LayoutParams(this.activity.toPixels("rectangle".equals(this.catalog.textureIds) ? 64.0F : 36.0F), this.activity.toPixels(36.0F));
                row.addView(libraryThumb, libraryThumbParams);
                this.worker.execute(new IconLoadTask2(this, item, libraryThumb, 0));
            }

            // Selectable means candidates exist, the icon is not already current, and a custom
            // icon is replaceable. Example: a custom row with candidates becomes selectable only
            // after replaceCustom is turned on.
            boolean selectable = !((ArrayList) this.catalog.candidates(item)).isEmpty() && !item.status.equals("current") && (!item.custom || this.replaceCustom);
            row.setEnabled(selectable);
            // Link the active tab and the first selectable row for D-pad navigation.
            if (selectable && firstFocusable) {
                // Only the first selectable row is linked; if no row is selectable, the tab keeps
                // its default downward focus.
                int rowId = View.generateViewId();
                row.setId(rowId);
                row.setNextFocusUpId(activeTabView.getId());
                activeTabView.setNextFocusDownId(rowId);
                firstFocusable = false;
            }

            // The spoken description repeats the visible text and adds the selection state only
            // for rows that can be toggled.
            String description = item.name + "  " + this.describeState(item);
            String selection;
            if (selectable) {
                selection = "  " + localize(this.manualPicks.containsKey(item.packageName) ? "已选择" : "未选择", this.manualPicks.containsKey(item.packageName) ? "Selected" : "Not selected");
            } else {
                selection = "";
            }

            row.setContentDescription(description + selection);
            row.setOnClickListener(new ClickDispatcher(this, item, 9));
            list.addView(row, new LinearLayout.LayoutParams(-1, this.activity.toPixels(48.0F)));
        }

        if (count == 0) {
            this.custom.addMessage(this.localize("此分组暂无应用", "No apps in this group"));
        }

        // The label shows the number of picks, and the button stays disabled until at least one
        // icon is picked.
        AlphaFadeView apply = this.custom.addButtonToBar(this.localize("替换已选 " + this.manualPicks.size() + " 个图标", "Replace " + this.manualPicks.size() + " selected icons"), new IconLoadTask(this, 1));
        apply.setTextSize(0, 12.96F * this.activity.uiScale);
        apply.setTag("batch-apply");
        apply.setEnabled(!this.manualPicks.isEmpty());

        // Size the dialog to fit the tab strip, the widest row and the title line.
        Paint measure = new Paint(1);
        measure.setTextSize(this.activity.uiScale * 11.52F);
        String[] labelSample = new String[]{localize("可替换 ", "Replaceable ") + this.countByState("ready"), localize("待确认 ", "Review ") + this.countByState("pending"), localize("已保留 ", "Kept ") + this.countByState("kept")};
        float rowWidth = 0.0F;
        float width = 0.0F;

        // Widths are divided by uiScale so that they are compared in unscaled units, the same
        // units passed to markLayoutPending.
        for (String labelText : labelSample) {
            width = Math.max(width, measure.measureText(labelText) / this.activity.uiScale);
        }

        // Example: a widest tab label of 60 gives (60 + 12) * 3 + 238.75 = 454.75.
        float narrow = width + 12.0F;
        narrow = narrow * 3.0F + 238.75F;

        // All rows are measured, not only the visible ones, so the dialog keeps one width when the
        // tab changes.
        for (ChoiceItem item : (List<ChoiceItem>) this.catalog.rows) {
            measure.setTextSize(this.activity.uiScale * 13.44F);
            float titleMax = Math.max(rowWidth, measure.measureText(item.name) / this.activity.uiScale);
            measure.setTextSize(this.activity.uiScale * 11.52F);
            rowWidth = Math.max(titleMax, measure.measureText(this.describeState(item)) / this.activity.uiScale);
        }

        // Example: "rectangle" with a widest row text of 200 gives 64 + 159.5 + 200 = 423.5, then
        // the larger of that and the tab-strip width.
        float normal = Math.max(narrow, (float)("rectangle".equals(this.catalog.textureIds) ? 64 : 36) + 159.5F + rowWidth);
        float titleWidth = this.custom.titleView.getPaint().measureText(this.custom.titleView.getText().toString());
        float summaryWidth = this.summaryText.getPaint().measureText(this.summaryText.getText().toString());
        // The title and summary share one line, so together they also set a lower bound on the
        // width.
        normal = Math.max(normal, (summaryWidth + titleWidth) / this.activity.uiScale + 90.7F);
        // The width is rounded up and 2 is added; 454.75 becomes 457, which is passed with 640.
        this.custom.markLayoutPending((float)Math.ceil((double)normal) + 2.0F, 640.0F);
        this.rendering = false;
        // selectTab passes the tag of the tab just chosen, so focus returns to that tab after the
        // views are rebuilt.
        if (focusTag != null) {
            View focus = this.custom.root.findViewWithTag(focusTag);
            if (focus != null) {
                focus.requestFocus();
            }
        }

    }

    /**
     * Scrolls to the top before rebuilding, because the new list can be shorter than the old
     * scroll position.
     */
    public final void selectTab(String state) {
        if (!this.released && !this.rendering && !this.currentTab.equals(state)) {
            this.currentTab = state;
            this.custom.scrollView.scrollTo(0, 0);
            this.populate("batch-tab-" + state);
        }
    }

    /**
     * Produces an 18-unit shape: unchecked shapes are an outline with no fill, and checked ones
     * are filled and carry a tinted check icon layered on top.
     */
    public final Drawable makeCheckDrawable(boolean checked, boolean focused, boolean enabled) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(1);
        shape.setSize(this.activity.toPixels(18.0F), this.activity.toPixels(18.0F));
        shape.setColor(checked ? (enabled ? (focused ? -436207616 : -1) : 1946157055) : 0);
        if (!checked) {
            // Math.max keeps the outline at least one pixel wide when 0.9 converts to zero pixels.
            shape.setStroke(Math.max(1, this.activity.toPixels(0.9F)), enabled ? (focused ? -1728053248 : -1275068417) : 1946157055);
        }

        if (!checked) {
            return shape;
        } else {
            // mutate lets the tint change this copy without altering other drawables that share
            // its state.
            Drawable check = IconLoader.wrap(new VectorIcon("check")).mutate();
            DrawableTint.setTint(check, focused ? -1 : -436207616);
            LayerDrawable layers = new WallpaperLayerDrawable(new Drawable[]{shape, check}, shape);
            int inset = this.activity.toPixels(2.0F);
            // Layer 1 is the check icon, inset on all sides inside the shape.
            layers.setLayerInset(1, inset, inset, inset, inset);
            return layers;
        }
    }

    /**
     * Chooses between the two strings by the activity's flag on each call, so text follows the
     * flag when views are rebuilt.
     */
    public final String localize(String chinese, String english) {
        return this.activity.useChineseText ? chinese : english;
    }
}
