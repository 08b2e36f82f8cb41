package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import app.action.WorkTask;
import app.dialog.ToggleTask;
import app.reflect.ReflectionCache;

import home.quiet.tv.AppManagementActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Holds the region picker and connection screen state for one activity. Methods touch views
 * directly, so they run on the main thread. Background work goes to the single worker thread.
 */
public final class RegionPicker {
    public final AppManagementActivity activity;
    public final WeatherClient scanner;
    public final HomePrefs settings;
    public final UiUpdateTask listener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means search and connect jobs run one at a time, in the order they were
     * submitted.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final ActionRunnable timeoutTask = new ActionRunnable(this, 9);
    public final PollingTask connectTimeout = new PollingTask(24, this);
    public PairingServer pendingTask;
    /**
     * refresh captures this and hands it to the worker task. cancelPending increments it, so an
     * older captured value no longer matches. It is volatile because the worker thread reads it.
     */
    public volatile int generation;
    public Future searchFuture;
    /**
     * Incremented on every search call, including ones that return early. A result tagged with an
     * older id is outdated.
     */
    public int searchId;
    public SheetDialog connectionAdapter;
    public SheetDialog listAdapter;
    public EditText searchBox;
    public LinearLayout resultList;
    public TextView hintView;
    public PopupWindow popup;
    public AlphaFadeView provinceView;
    public AlphaFadeView cityView;
    public AlphaFadeView districtView;
    public AlphaFadeView confirmButton;
    public TextView summaryView;
    public TextView statusView;
    public TextView detailView;
    public AlphaFadeView clearButton;
    public AlphaFadeView errorView;
    public RoundedImageView imageView;
    public Bitmap bitmap;
    public String networkId;
    public final WeatherRegions repository;
    public GeoResult selectedProvince;
    public GeoResult selectedCity;
    public GeoResult selectedDistrict;
    public boolean online;

    public RegionPicker(AppManagementActivity activity, HomePrefs settings, UiUpdateTask listener) {
        this.activity = activity;
        this.settings = settings;
        this.listener = listener;
        repository = WeatherRegions.getInstance(activity);
        scanner = new WeatherClient(activity);
    }

    public static void prepareView(TextView view, String label) {
        /* Reads the cached field; the value itself is not used. */
        Field field = ReflectionCache.cachedField;
        view.setId(View.generateViewId());
        view.setTag(label);
    }

    /**
     * The drawable is detached before recycling, so the view never draws a recycled bitmap.
     */
    public final void releaseImage() {
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Every item must be a GeoResult, or the cast throws. An empty list shows a hint row instead.
     * Only a non-empty list can take focus.
     */
    public final void showResults(List items, boolean autoFocus) {
        resultList.removeAllViews();
        if (items.isEmpty()) {
            resultList.addView(activity.createDimmedText(localize("未找到本地地点，点击搜索联网查找", "No local places. Select Search to look online."), 12));
        }
        for (Object candidate : items) {
            GeoResult item = (GeoResult) candidate;
            AlphaFadeView button = activity.createButton(item.displayLine(), new UiUpdateTask(this, item, 6));
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setBackgroundDrawable(activity.createButtonBackground());
            // Only the row whose id matches the selected district is marked as selected.
            button.setSelected(selectedDistrict != null && selectedDistrict.id.equals(item.id));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.toPixels(42));
            params.topMargin = activity.toPixels(5);
            resultList.addView(button, params);
        }
        if (autoFocus && !items.isEmpty()) {
            resultList.getChildAt(0).requestFocus();
        }
    }

    public final void hideKeyboard() {
        if (searchBox == null) return;
        InputMethodManager methodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        methodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

    public final void showPopup(final AlphaFadeView anchor, ArrayList items, final IndexedRef info) {
        // Only one popup exists at a time, so the previous one is dismissed before building a new
        // one.
        if (popup != null) {
            popup.dismiss();
        }
        hideKeyboard();
        LinearLayout column = activity.createColumn();
        column.setPadding(activity.toPixels(6), activity.toPixels(6), activity.toPixels(6), activity.toPixels(6));
        column.setBackgroundDrawable(activity.createGradientBackground(14, 0xFA000000, 0xFA000000, 0));
        /* Scrolls when the list is taller than the capped popup height. */
        ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(false);
        scroller.addView(column);
        // Width is the anchor width, but at least 180dp. Height is 40dp per row plus 12dp for the
        // 6dp padding on each side, capped at 212dp. For example, 3 items give 132dp, and 6 items
        // would need 252dp, so they are capped and scroll.
        final PopupWindow popupWindow = new PopupWindow(scroller, Math.max(anchor.getWidth(), activity.toPixels(180)), activity.toPixels(Math.min(212, items.size() * 40 + 12)), true);
        popup = popupWindow;
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(activity.toPixels(14));
        for (Object candidate : items) {
            final GeoResult item = (GeoResult) candidate;
            AlphaFadeView option = activity.createButton(item.title, new DispatchTask2(popupWindow, info, item, 2));
            option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            option.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.toPixels(13));
            option.setSingleLine(true);
            option.setEllipsize(TextUtils.TruncateAt.END);
            option.setBackgroundDrawable(activity.createButtonBackground());
            // An option is highlighted if it matches the selection at any of the three levels.
            option.setSelected((selectedDistrict != null && selectedDistrict.id.equals(item.id)) || (selectedCity != null && selectedCity.id.equals(item.id)) || (selectedProvince != null && selectedProvince.id.equals(item.id)));
            column.addView(option, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.toPixels(40)));
        }
        popupWindow.setOnDismissListener(new DismissListener(this, popupWindow, anchor, 1));
        popupWindow.showAsDropDown(anchor, 0, activity.toPixels(6));
        if (column.getChildCount() > 0) {
            column.getChildAt(0).requestFocus();
        }
    }

    public final void selectRegion(GeoResult item) {
        selectedDistrict = item;
        // A count of 2 marks a district-level item, whose city is found through its category code.
        // Any other item is treated as the city itself. A null city leaves the province null.
        selectedCity = item.count == 2 ? repository.findByCode(item.category) : item;
        selectedProvince = selectedCity == null ? null : repository.findByCode(selectedCity.category);
        updateLabels();
    }

    public final AlphaFadeView createRegionButton(LinearLayout parent, String text, String tag, Runnable action) {
        AlphaFadeView control = activity.createButton(text, action);
        prepareView(control, tag);
        control.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.toPixels(13));
        control.setBackgroundDrawable(activity.createRoundBackground(10));
        control.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        control.setSingleLine(true);
        control.setEllipsize(TextUtils.TruncateAt.END);
        /* Down arrow at the end marks the control as a drop-down. */
        Drawable arrow = new IconDrawable2("down", 0xB3FFFFFF);
        arrow.setBounds(0, 0, activity.toPixels(14), activity.toPixels(14));
        control.setCompoundDrawables(null, null, arrow, null);
        control.setCompoundDrawablePadding(activity.toPixels(6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // Only controls after the first get a left margin, so the gap appears between controls and
        // not at the edge.
        if (parent.getChildCount() > 0) {
            params.leftMargin = activity.toPixels(8);
        }
        parent.addView(control, params);
        return control;
    }

    public final void search(boolean remote) {
        if (listAdapter == null) {
            return;
        }
        // The old timeout and search are cancelled and the id is bumped before the empty-keyword
        // return. Clearing the box therefore also stops an online search that is still running.
        mainHandler.removeCallbacks(timeoutTask);
        final int requestId = ++searchId;
        if (searchFuture != null) {
            searchFuture.cancel(true);
        }
        scanner.state.cancelPending();
        resultList.removeAllViews();
        final String keyword = searchBox.getText().toString().trim();
        if (keyword.isEmpty()) {
            return;
        }
        // At most 20 local matches are used. They are also passed to the online task.
        final List local = repository.search(keyword, 20);
        if (!remote) {
            showResults(local, false);
            return;
        }
        hideKeyboard();
        // The sheet and list are captured at submit time for the worker task.
        final SheetDialog sheet = listAdapter;
        final ViewGroup table = resultList;
        table.addView(activity.createDimmedText(localize("正在联网搜索…", "Searching online…"), 12));
        searchFuture = worker.submit(new WorkTask(this, keyword, local, sheet, requestId, 13));
    }

    public final void refresh() {
        // Cancelling first bumps the generation, so the value captured next belongs only to this
        // attempt.
        cancelPending(false);
        final int expectedGeneration = generation;
        online = false;
        errorView.setVisibility(View.GONE);
        releaseImage();
        detailView.setText("");
        networkId = DeviceInfo.findLocalIpAddress(activity);
        // With no local IP address, an error is shown and no worker job is started.
        if (networkId == null) {
            statusView.setText(localize("请先连接 Wi-Fi 或网线", "Connect Wi-Fi or Ethernet first"));
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        statusView.setText(localize("正在连接…", "Connecting…"));
        final String expectedNetwork = networkId;
        worker.execute(new TaskRunnable4(this, expectedNetwork, expectedGeneration, 13));
    }

    public final void cancelPending(boolean fallbackMac) {
        generation++;
        mainHandler.removeCallbacks(connectTimeout);
        // pendingTask is cleared before the old server is closed, so nothing new picks it up. Its
        // shutdown runs on the worker thread, not the main thread.
        final PairingServer oldServer = pendingTask;
        pendingTask = null;
        if (oldServer != null) {
            scanner.state.cancelPending();
            oldServer.closed = true;
            worker.execute(new ToggleTask(fallbackMac, oldServer, 5));
        }
    }

    /**
     * Shows the picker with nothing chosen yet: the three selectors show their placeholders and the
     * province selector lists the top-level regions when opened.
     */
    public final void loadInitialRegions() {
        updateLabels();
    }

    public final String localize(String zh, String en) {
        return activity.useChineseText
                ? zh : en;
    }

    public final void updateLabels() {
        provinceView.setText(selectedProvince == null ? localize("选择省份", "Choose province") : selectedProvince.title);
        cityView.setText(selectedCity == null ? localize("选择城市", "Choose city") : selectedCity.title);
        // A city-level selection keeps the district placeholder. It still enables the confirm
        // button, because that only needs a non-null selection.
        districtView.setText(selectedDistrict == null || selectedDistrict.count != 2 ? localize("选择区县", "Choose district") : selectedDistrict.title);
        cityView.setEnabled(selectedProvince != null);
        cityView.setAlpha(selectedProvince == null ? 0.4F : 1F);
        /* The district selector is enabled only when the city has children, but stays fully opaque. */
        boolean hasChildren = selectedCity != null && !repository.getChildren(selectedCity.id).isEmpty();
        districtView.setEnabled(hasChildren);
        districtView.setAlpha(1F);
        confirmButton.setEnabled(selectedDistrict != null);
        confirmButton.setAlpha(selectedDistrict == null ? 0.4F : 1F);
        summaryView.setText(selectedDistrict == null ? "" : localize("已选  ", "Selected  ") + selectedDistrict.displayLine());
    }

}
