/*
 * Builds and drives a quick-control panel with three parts: a title header, a scrolling area, and
 * a connection section. The scrolling area holds shortcut tiles three to a row, followed by one
 * slider card for each adjustable setting. The connection section depends on the pairing
 * controller's state string. applyLayout rebuilds the tiles and sliders from the host's panel
 * items, and rebuildPanel rebuilds the connection section when the controller's state marker
 * changes. Both register their focusable views through bindKey in keyViews, which findNextFocus
 * reads for arrow-key navigation. attachListeners and detachListeners pair up observer, receiver
 * and preference registration, and release ends the panel. saveState and restoreState carry focus,
 * scroll, forced sliders and slider values through a Bundle; restored values wait in pendingStates
 * until the next rebuild.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import compat.IconLoader;
import app.core.ScreenOffReceiver;
import app.dialog.ActionTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QuickPanelView extends LinearLayout {
    public final QuizSettingsStore prefs;
    public final PairingManager controller;
    public final AudioManager audioManager;
    public final ContentHost host;
    public final ValueConsumer callbacks;
    public final BlurredBackgroundDrawable backgroundDrawable;
    public final ScrollSizeView scrollView;
    public final TextView confirmView;
    public final LinearLayout contentLayout;
    public final FocusFrameLayout tileGrid;
    /**
     * Slider for each adjustment key, in orderedKeys order; cleared and refilled on every rebuild
     * in applyLayout.
     */
    public final LinkedHashMap<String, SettingSeekBar> tiles =
            new LinkedHashMap<>();
    /**
     * Adjustment keys that must get a slider even when the layout items omit them. They are
     * appended to orderedKeys, and any one missing from tiles forces a rebuild.
     */
    public final LinkedHashSet<String> forcedKeys = new LinkedHashSet<>();
    /**
     * Restored key to {base, value} pairs, applied to matching sliders and then cleared during the
     * next rebuild.
     */
    public final HashMap<String, int[]> pendingStates = new HashMap<>();
    /**
     * showAdjustment ignores any key present here.
     */
    public final HashMap<String, Integer> blockedKeys = new HashMap<>();
    // key→View 反查缓存（bindKey 维护）。
    public final LinkedHashMap<String, View> keyViews =
            new LinkedHashMap<>();
    /**
     * Item list of the last applied layout, compared with the incoming one to decide whether to
     * rebuild.
     */
    public List<String> mode = Collections.emptyList();
    /**
     * Visible tile keys in grid order; a tile at index i sits in row i / 3, column i % 3.
     */
    public List<String> keys = Collections.emptyList();
    /**
     * Slider keys in card order, also the first part of the vertical navigation list outside the
     * grid.
     */
    public List<String> orderedKeys = Collections.emptyList();
    public final float density;
    public final ComponentActivity context;
    public final boolean darkMode;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String focusKey = "";
    /**
     * Focus requested from outside (restore or load). It wins over focusKey at the next rebuild
     * and is consumed there.
     */
    public String pendingFocusKey = "";
    /**
     * requestLoad does its work only while this is false.
     */
    public boolean loadRequested;
    public boolean released;
    /**
     * Marker string of the connection state last rendered; rebuildPanel returns early when it
     * matches.
     */
    public String lastState = "";
    public RoundedImageView qrView;
    /**
     * Link the current qrBitmap was generated for; a matching link lets rebuildPanel reuse the
     * bitmap.
     */
    public String lastQrText = "";
    public Bitmap qrBitmap;
    /**
     * Single worker thread that builds QR images off the main thread; shut down in release.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    public String pendingKey = "";
    /**
     * built becomes true after the first tile rebuild; shown is true between attachListeners and
     * detachListeners.
     */
    public boolean built, shown;
    /**
     * Height left for the scroll area after the fixed parts, computed in onMeasure.
     */
    public int lastMeasuredHeight;
    /**
     * Restored scroll offset in pixels. When positive it replaces the current offset at the next
     * rebuild, then resets to 0.
     */
    public int pendingScroll;
    public boolean listBuilt, receiverRegistered;
    public final PreDrawListener preDrawListener =
            new PreDrawListener(1, this);
    public final DeferredAction5 statusListener =
            new DeferredAction5(this, 1);
    public final DeferredAction5 refreshRunnable =
            new DeferredAction5(this, 2);
    public final PrefsChangeListener prefListener =
            new PrefsChangeListener(3, this);
    // 监听网络变化与音量变化广播。
    public final ScreenOffReceiver connectivityReceiver =
            new ScreenOffReceiver(16, this);

    /**
     * The constructor builds children in the order header, scroll area, save hint, then connection
     * section. The vertical LinearLayout stacks them in that order, and onMeasure subtracts the
     * fixed heights in the same way.
     */
    public QuickPanelView(ComponentActivity context, float density, boolean darkMode, ContentHost host,
                          ValueConsumer callbacks) {
        super(context);
        this.context = context;
        this.density = density;
        this.darkMode = darkMode;
        this.host = host;
        this.callbacks = callbacks;
        prefs = new QuizSettingsStore(context, 0);
        controller = PairingManager.getInstance(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starts fully transparent; release cancels any running view animation.
        setAlpha(0f);
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(16), dp(16), dp(16));
        setClipChildren(false);
        setClipToPadding(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        backgroundDrawable = host.createDialog(this);
        backgroundDrawable.refresh(null, false);
        setBackgroundDrawable(backgroundDrawable);
        LinearLayout header = createRow();
        header.setPadding(dp(4), 0, dp(4), dp(4));
        TextView title = createLabel("快捷控制", 24, 33.6f);
        QuickControlsPanel.applyTypeface(title, 650);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(header, new LayoutParams(-1, dp(34)));
        scrollView = new ScrollSizeView(this, context, 3);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setFillViewport(false);
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        scrollView.setPadding(dp(8), dp(6), dp(8), dp(6));
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tileGrid = new FocusFrameLayout(context, density * 0.75f);
        scrollView.addView(tileGrid, new FrameLayout.LayoutParams(-1, -2));
        LayoutParams scrollParams = new LayoutParams(-1, -2);
        // Negative side margins equal to the scroll view's dp(8) padding keep the grid edge in
        // line with the header. Because clipping is off, children can still draw into that
        // padding.
        scrollParams.leftMargin = scrollParams.rightMargin = -dp(8);
        scrollParams.topMargin = 0;
        addView(scrollView, scrollParams);
        confirmView = createLabel("确定保存  返回取消", 14, 21f);
        confirmView.setTextColor(0xb3ffffff);
        LayoutParams confirmParams = new LayoutParams(-1, dp(21));
        confirmParams.setMargins(dp(8), dp(4), dp(8), 0);
        addView(confirmView, confirmParams);
        // The hint starts hidden, and refreshState hides it again on each refresh.
        confirmView.setVisibility(GONE);
        contentLayout = createColumn();
        // A minimum height keeps the connection section from collapsing while rebuildPanel empties
        // and refills it.
        contentLayout.setMinimumHeight(dp(152));
        LayoutParams connectionParams = new LayoutParams(-1, -2);
        connectionParams.topMargin = dp(4);
        addView(contentLayout, connectionParams);
        // Removed again in release.
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Only known adjustment keys that are not blocked are handled. If the slider is not built yet,
     * the key is recorded as forced and pending, so the next applyLayout builds it and then calls
     * back here to activate it.
     */
    public final void showAdjustment(String key) {
        if (ShortcutStore.adjustmentKeys.contains(key) && !blockedKeys.containsKey(key)) {
            SettingSeekBar row = tiles.get(key);
            if (row == null) {
                forcedKeys.add(key);
                pendingKey = key;
                // A load already in flight will reach applyLayout anyway, so only the first
                // request asks the host for content.
                if (!loadRequested) {
                    requestLoad(null);
                }
            } else {
                row.activate();
                focusLater(key);
            }
        }
    }

    // 取消所有滑块未保存的调整；有任一被取消时返回 true。
    public final boolean cancelAdjustments() {
        boolean cancelled = false;
        // Every slider is deactivated; the flag is set without breaking out of the loop.
        for (SettingSeekBar row : tiles.values()) {
            if (row.deactivate())
                cancelled = true;
        }
        return cancelled;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // DPAD_UP through DPAD_RIGHT are four consecutive key codes, so this range covers the
        // arrows but not the centre key.
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            View focused = findFocus();
            // A focused slider gets normal dispatch so it can handle the arrows itself.
            if (focused instanceof SettingSeekBar)
                return super.dispatchKeyEvent(event);
            if (focused != null) {
                // Focus moves only on key down. Both down and up are consumed, so the framework's
                // own focus search never runs for a focused non-slider view.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    View next = findNextFocus(focused,
                            keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                                    : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                                    : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                                    : View.FOCUS_RIGHT);
                    if (next != null && next != focused)
                        next.requestFocus();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Posting defers the focus change until after the calling method returns, for example after a
     * rebuild has attached its new views.
     */
    public final void focusLater(String key) {
        post(new QrCodeRunnable(this, key, 0));
    }

    /**
     * Sends framework focus searches through the same grid logic as the arrow keys.
     */
    @Override
    public final View focusSearch(View focused, int direction) {
        return findNextFocus(focused, direction);
    }

    public final ImageView createIcon(String name) {
        ImageView view = new ImageView(context);
        VectorIcon icon = new VectorIcon(name);
        // -1 is opaque white. Duplicating the parent state lets the icon follow the tile's pressed
        // and focused states.
        icon.setColor(-1);
        view.setImageDrawable(icon);
        view.setDuplicateParentStateEnabled(true);
        return view;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width minus dp(32), the panel's left and right padding, clamped to at least 1.
        int measuredWidth = MeasureSpec.makeMeasureSpec(
                Math.max(1, MeasureSpec.getSize(widthMeasureSpec) - dp(32)),
                MeasureSpec.EXACTLY);
        int panelHeight = MeasureSpec.makeMeasureSpec(dp(300),
                MeasureSpec.AT_MOST);
        // The connection section is measured first, capped at dp(300), because the scroll area
        // gets whatever height remains.
        contentLayout.measure(measuredWidth, panelHeight);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero height spec falls back to the screen height minus the same scaled top and bottom
        // margins used in createWindowParams.
        if (height == 0)
            height = getResources().getDisplayMetrics().heightPixels
                    - scaled(72) - scaled(12);
        // dp(38) is the header's dp(34) plus the connection section's dp(4) top margin; the hint
        // is not counted. At density 2, height 1000 and a content height of 300, this gives 1000 -
        // 24 - 24 - 57 - 300 = 595.
        int scrollHeight = height - getPaddingTop() - getPaddingBottom()
                - dp(38) - contentLayout.getMeasuredHeight();
        // The scroll view is forced to lay out again only when the available height really
        // changes.
        if (scrollHeight != lastMeasuredHeight) {
            lastMeasuredHeight = scrollHeight;
            scrollView.forceLayout();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The controller is read into a local and checked for null before use.
        PairingManager controller = this.controller;
        if (controller != null) {
            // Becoming visible while attached restarts connecting and refreshes the connection
            // section; any hiding discards unsaved slider edits.
            if (visibility == VISIBLE && shown) {
                controller.startConnecting();
                rebuildPanel();
                return;
            }
            if (visibility != VISIBLE)
                cancelAdjustments();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus discards slider edits; the state is refreshed in both cases.
        if (!hasWindowFocus)
            cancelAdjustments();
        refreshState();
    }

    public final void refreshState() {
        // Does nothing after release.
        if (released) return;
        WallpaperCatalog store = WallpaperStore.getInstance(context).copyCatalog();
        for (String key : new String[]{"keySounds", "mute"}) {
            View view = keyViews.get(key);
            if (view == null) continue;
            // The keySounds tile reflects the preference store; the mute tile reflects the
            // wallpaper catalog's sound-only flag.
            boolean enabled = "keySounds".equals(key) ? prefs.isKeySounds() : store.isSoundOnly();
            view.setContentDescription(ShortcutStore.labelFor(key, darkMode) + "  "
                    + (enabled ? "已开启" : "已关闭"));
            LayoutItem item = tileGrid.entries.get(view);
            // The grid entry is redrawn only when its selected flag actually changes.
            if (item != null && item.selected != enabled) {
                item.selected = enabled;
                tileGrid.invalidate();
            }
        }
        confirmView.setVisibility(GONE);
        for (SettingSeekBar row : tiles.values())
            row.refresh();
    }

    public final void requestLoad(String focus) {
        // A non-empty focus is recorded even when a load is already pending, so the coming
        // applyLayout uses it.
        if (focus != null && !focus.isEmpty())
            pendingFocusKey = focus;
        if (!loadRequested && !released) {
            loadRequested = true;
            TimedList current = host.getPanel();
            // A panel the host already holds is posted to this view before the host is asked to
            // replace the content.
            if (current != null)
                post(new DispatchRunnable(this, current, 18));
            host.replaceContent(new ResultConsumer(this, 0), new ResultConsumer(this, 1));
        }
    }

    public final void bindKey(View view, String key) {
        // The tag holds the key, which findNextFocus reads back. Binding the same key again
        // replaces the earlier keyViews entry.
        view.setId(View.generateViewId());
        view.setTag(key);
        keyViews.put(key, view);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setSoundEffectsEnabled(false);
        view.setOnFocusChangeListener(new FocusDispatcher(this, key, 12));
    }

    public final View findNextFocus(View current, int direction) {
        // Views without a String tag get "" and so are treated as outside the grid.
        String key = current.getTag() instanceof String ? (String) current.getTag() : "";
        int keyIndex = keys.indexOf(key);
        // The list outside the grid holds enabled views for the slider keys, then any shown phone
        // buttons, in that order.
        List<View> navigable = new ArrayList<>();
        for (String id : orderedKeys) {
            View view = keyViews.get(id);
            if (view != null && view.isEnabled())
                navigable.add(view);
        }
        for (String id : new String[]{"phone-end", "phone-restart"}) {
            View view = keyViews.get(id);
            if (view != null && view.isShown())
                navigable.add(view);
        }
        if (keyIndex >= 0) {
            // Example: with 7 keys, index 4 is row 1, column 1.
            int row = keyIndex / 3;
            int column = keyIndex % 3;
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                // Left and right walk the same row, skipping disabled tiles. Walking past the last
                // key, or finding no enabled tile, keeps focus where it is.
                for (int next = column + (direction == View.FOCUS_LEFT ? -1 : 1);
                     next >= 0 && next < 3;
                     next += direction == View.FOCUS_LEFT ? -1 : 1) {
                    int index = row * 3 + next;
                    if (index >= keys.size()) return current;
                    View view = keyViews.get(keys.get(index));
                    if (view != null && view.isEnabled()) return view;
                }
                return current;
            }
            View best = null;
            int distance = Integer.MAX_VALUE;
            // Up and down scan whole rows in that direction, with a row count of ceil(size / 3).
            // Each scanned row keeps the enabled tile closest in column.
            for (int next = row + (direction == View.FOCUS_UP ? -1 : 1);
                 next >= 0 && next < (keys.size() + 2) / 3;
                 next += direction == View.FOCUS_UP ? -1 : 1) {
                best = null;
                // A start value of 4 exceeds the largest possible offset of 2. Ties keep the lower
                // column because the comparison is strict. Example: moving down from column 2 into
                // a row with only column 0 filled picks column 0 at offset 2.
                distance = 4;
                for (int item = 0; item < 3; item++) {
                    int index = next * 3 + item;
                    if (index >= keys.size()) break;
                    View view = keyViews.get(keys.get(index));
                    if (view == null || !view.isEnabled()) continue;
                    int offset = Math.abs(column - item);
                    if (offset < distance) {
                        distance = offset;
                        best = view;
                    }
                }
                if (best != null) return best;
            }
            // Moving down past the last tile row enters the slider and phone list at its first
            // item; moving up past the top row keeps focus.
            if (direction == View.FOCUS_DOWN && !navigable.isEmpty()) return navigable.get(0);
        } else {
            // 不在瓦片网格中：在滑块与电话按钮之间按顺序上下移动；从第一项向上回到最后一块瓦片。
            int index = navigable.indexOf(current);
            if (direction == View.FOCUS_UP && index == 0) {
                for (int item = keys.size() - 1; item >= 0; item--) {
                    View view = keyViews.get(keys.get(item));
                    if (view != null) return view;
                }
            }
            // Left and right give an offset of 0 and return the same view. A view missing from the
            // list (index -1) falls through to return current.
            int next = direction == View.FOCUS_UP ? -1 : direction == View.FOCUS_DOWN ? 1 : 0;
            next += index;
            if (index >= 0 && next >= 0 && next < navigable.size())
                return navigable.get(next);
        }
        return current;
    }

    // 设计尺寸先按 0.75 折算，再按密度换算为像素。
    public final int dp(float value) { return scaled(value * 0.75f); }

    public final void detachListeners() {
        // Cleared first so onVisibilityChanged no longer restarts connecting.
        shown = false;
        // During a configuration change, slider edits are kept active, so saveState still writes
        // their values.
        if (!context.isChangingConfigurations())
            cancelAdjustments();
        // The flag prevents calling unregisterReceiver on a receiver that is not registered, which
        // would throw.
        if (receiverRegistered) {
            context.unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
        controller.queued.remove(statusListener);
        controller.removeObserver(refreshRunnable);
        context.getSharedPreferences("desktop-settings", 0)
                .unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    public final FrameLayout.LayoutParams createWindowParams() {
        // dp(384) wide and anchored top right. The vertical margins use scaled without the 0.75
        // factor, matching onMeasure's fallback height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(384), -2,
                Gravity.TOP | Gravity.RIGHT);
        params.rightMargin = dp(48);
        params.topMargin = scaled(72);
        params.bottomMargin = scaled(12);
        return params;
    }

    public final int scaled(float pixels) {
        // Example: 72 at density 1.5 rounds to 108 pixels.
        return Math.round(pixels * density);
    }

    public final void rebuildPanel() {
        LinearLayout content = contentLayout;
        // An expired QR code is refreshed automatically only while the panel is attached and
        // actually on screen.
        if (shown && isShown() && controller.getState()
                .equals("qr-expired"))
            controller.startConnecting();
        String state = controller.getState();
        // The marker joins state, link, error message and token flag. Any change in one of them
        // triggers a rebuild, while repeated identical notifications return early.
        String marker = state + (controller.session == null ? "" : controller.session.connectionLink())
                + controller.errorMessage + controller.prefsStore.hasTokens();
        if (marker.equals(lastState)) return;
        lastState = marker;
        String focus = focusKey;
        // 重建前先把焦点从面板内容中移出。
        if (content.hasFocus()) {
            // Blocking descendants while the panel itself takes focus keeps focus off the children
            // about to be removed. The previous setting is then restored.
            int previous = getDescendantFocusability();
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            requestFocus();
            setDescendantFocusability(previous);
        }
        content.removeAllViews();
        qrView = null;
        // The phone buttons are about to be discarded, so their keys leave the lookup map;
        // createButton binds them again below.
        keyViews.keySet().removeAll(Arrays.asList("phone-end", "phone-restart"));
        boolean starting = state.equals("starting");
        if (starting || state.equals("waiting") || state.equals("connected")) {
            LinearLayout row = createRow();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(8), dp(8), dp(8));
            RoundedGradientDrawable cardBg = new RoundedGradientDrawable(density);
            cardBg.setColor(0xfff1efeb);
            cardBg.setCornerRadius(dp(12));
            row.setBackgroundDrawable(cardBg);
            RoundedImageView image = new RoundedImageView(context, density);
            image.setContentDescription("手机设置连接二维码");
            // While starting, the image stays empty and the text says the code is being generated.
            if (!starting) {
                String qrText = controller.session == null ? "" : controller.session.connectionLink();
                qrView = image;
                // The same link reuses the stored bitmap with filtering off for sharp pixels. If
                // that bitmap is not ready yet, nothing is set here.
                if (qrText.equals(lastQrText)) {
                    // 复用已生成的二维码位图，关闭滤波以保持像素清晰。
                    if (qrView != null && qrBitmap != null) {
                        qrView.setImageBitmap(qrBitmap);
                        ((BitmapDrawable) qrView.getDrawable()).setFilterBitmap(false);
                    }
                } else {
                    lastQrText = qrText;
                    // A new link recycles the old bitmap before generating a replacement on the
                    // worker thread.
                    if (qrBitmap != null) { qrBitmap.recycle(); qrBitmap = null; }
                    executor.execute(new QrCodeRunnable(this, qrText, 1));
                }
            }
            row.addView(image, new LayoutParams(dp(136), dp(136)));
            LinearLayout textColumn = createColumn();
            TextView titleView = createLabel(controller.prefsStore.hasTokens() ? "手机设置桌面" : "手机扫码设置桌面", 18, 26);
            titleView.setTextColor(0xff171717);
            QuickControlsPanel.applyTypeface(titleView, 600);
            textColumn.addView(titleView, new LayoutParams(-1, -2));
            TextView descriptionView = createLabel(starting ? "正在生成二维码…" : "扫码即可连接", 16, 24);
            descriptionView.setTextColor(0xff484846);
            textColumn.addView(descriptionView, new LayoutParams(-1, -2));
            if (state.equals("connected")) {
                LinearLayout status = createRow();
                ImageView checkIcon = createIcon("check-circle");
                ((VectorIcon) checkIcon.getDrawable()).setColor(0xff1d7c47);
                status.addView(checkIcon, new LayoutParams(dp(20), dp(20)));
                TextView connectedView = createLabel("手机已连接", 16, 24);
                connectedView.setTextColor(0xff1d7c47);
                QuickControlsPanel.applyTypeface(connectedView, 600);
                LayoutParams labelParams = new LayoutParams(-2, -2);
                labelParams.leftMargin = dp(6);
                status.addView(connectedView, labelParams);
                textColumn.addView(status, new LayoutParams(-1, -2));
            }
            if (controller.prefsStore.hasTokens()) {
                SilentButton endButton = createButton("解除全部配对", "phone-end",
                        new ActionRunnable9(controller, 1));
                endButton.setTextColor(0xff343432);
                endButton.setGravity(Gravity.CENTER);
                RoundedGradientDrawable buttonBg = new RoundedGradientDrawable(density);
                buttonBg.setColor(0x05000000);
                buttonBg.setCornerRadius(dp(7));
                buttonBg.setStroke(dp(1), 0xff92928e);
                RoundedGradientDrawable pressedBg = new RoundedGradientDrawable(density);
                pressedBg.setColor(0xffdeded8);
                pressedBg.setCornerRadius(dp(7));
                pressedBg.setStroke(dp(1.5f), 0xff343432);
                StateListDrawable background = new StateListDrawable();
                // StateListDrawable uses the first matching state set, so the empty catch-all set
                // has to be added after the focused one.
                background.addState(new int[]{android.R.attr.state_focused}, pressedBg);
                background.addState(new int[]{}, buttonBg);
                endButton.setBackgroundDrawable(background);
                LayoutParams buttonParams = new LayoutParams(dp(112), dp(30));
                buttonParams.topMargin = dp(4);
                textColumn.addView(endButton, buttonParams);
            }
            LayoutParams textParams = new LayoutParams(0, -2, 1);
            textParams.leftMargin = dp(16);
            row.addView(textColumn, textParams);
            content.addView(row);
        } else {
            // Any state not named here, such as a timeout, falls through to the timeout text; the
            // error state shows the controller's own message.
            content.addView(createLabel(state.equals("error") ? controller.errorMessage
                    : state.equals("ended") ? "连接已结束"
                    : state.equals("network-changed") ? "网络已变化，请重新连接"
                    : state.equals("qr-expired") ? "二维码已过期" : "连接已超时",
                    18, 25.2f));
            content.addView(createButton(state.equals("qr-expired") ? "刷新二维码" : "重新连接",
                    "phone-restart", new ActionRunnable9(controller, 0)),
                    new LayoutParams(-1, dp(44)));
        }
        requestLayout();
        // Focus is restored only if it was on a phone button, which was just recreated under the
        // same key.
        if (focus.startsWith("phone-"))
            focusLater(focus);
    }

    public final void attachListeners() {
        shown = true;
        // Connecting starts only when visible; otherwise onVisibilityChanged starts it later.
        if (getVisibility() == VISIBLE)
            controller.startConnecting();
        controller.queued.add(statusListener);
        controller.addObserver(refreshRunnable);
        // The flag keeps the receiver from being registered twice across repeated attaches.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            IconLoader.registerReceiver(context, connectivityReceiver, filter, 4);
            receiverRegistered = true;
        }
        context.getSharedPreferences("desktop-settings", 0)
                .registerOnSharedPreferenceChangeListener(prefListener);
        // Run once right away so the panel reflects the current state without waiting for a
        // notification.
        refreshRunnable.run();
        post(new DeferredAction5(this, 3));
    }

    // 仅当布局或需强制显示的滑块发生变化时才重建瓦片与滑块。
    public final void applyLayout(TimedList layout) {
        TimedList current = host.getPanel();
        // The host's current panel is preferred, unless there is none or it carries the same
        // timestamp as the argument.
        if (current == null || current.timestamp == layout.timestamp)
            current = layout;
        // A rebuild happens on the first call, when the items differ, or when a forced key has no
        // slider yet; mode is updated in every case.
        boolean rebuild = !(built && mode.equals(current.items));
        for (String key : forcedKeys) {
            if (!tiles.containsKey(key))
                rebuild = true;
        }
        mode = current.items;
        if (rebuild) {
            cancelAdjustments();
            // Pending external focus wins over the last focused key and is consumed here.
            String focus = pendingFocusKey.isEmpty() ? focusKey : pendingFocusKey;
            pendingFocusKey = "";
            int scrollY = scrollView.getScrollY();
            tileGrid.reset();
            // Old tile and slider keys are dropped from the lookup map before the views are
            // rebuilt. The phone button keys are left alone.
            keyViews.keySet().removeAll(ShortcutStore.allKeys);
            keyViews.remove("desktopSettings");
            tiles.clear();
            keys = ShortcutStore.selectVisible(mode);
            for (int row = 0; row < (keys.size() + 2) / 3; row++) {
                LinearLayout rowLayout = createRow();
                rowLayout.setClipChildren(false);
                rowLayout.setClipToPadding(false);
                LayoutParams rowParams = new LayoutParams(-1, dp(64));
                if (row > 0)
                    rowParams.topMargin = dp(8);
                tileGrid.addView(rowLayout, rowParams);
                for (int column = 0; column < 3; column++) {
                    int index = row * 3 + column;
                    String key = index < keys.size() ? keys.get(index) : "";
                    LayoutParams cellParams = new LayoutParams(0, -1, 1);
                    if (column > 0)
                        cellParams.leftMargin = dp(8);
                    // Missing cells in the last row are filled with blank views so every weight-1
                    // cell keeps a third of the width. Example: 7 keys make 3 rows, the last with
                    // one tile and two blanks.
                    if (key.isEmpty()) {
                        rowLayout.addView(new View(context), cellParams);
                        continue;
                    }
                    PopupContentView tile = new PopupContentView(context, 0);
                    tile.setOrientation(VERTICAL);
                    tile.setGravity(Gravity.CENTER);
                    tile.setPadding(dp(4), dp(5), dp(4), dp(5));
                    tile.setClipChildren(false);
                    // Blocking descendants makes the whole tile a single focus unit.
                    tile.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
                    bindKey(tile, key);
                    tile.setContentDescription(ShortcutStore.labelFor(key, darkMode));
                    tile.setClickable(true);
                    ImageView icon = createIcon(QuickControlsPanel.iconNameFor(key));
                    tile.addView(icon, new LayoutParams(dp(24), dp(24)));
                    TextView label = createLabel(ShortcutStore.labelFor(key, darkMode), 16, 22);
                    label.setGravity(Gravity.CENTER);
                    label.setSingleLine();
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    LayoutParams labelParams = new LayoutParams(-1, -2);
                    labelParams.topMargin = dp(6);
                    tile.addView(label, labelParams);
                    rowLayout.addView(tile, cellParams);
                    tileGrid.addFocusTarget(tile, tile, new ColorSyncListener(icon, label, 0));
                    tile.setOnClickListener(new TileClickAction(this, key, 8));
                    tile.setOnTouchListener(new ClickTouchListener(tile));
                }
            }
            orderedKeys = ShortcutStore.filterAdjustments(mode);
            for (String key : forcedKeys) {
                if (!orderedKeys.contains(key))
                    orderedKeys.add(key);
            }
            for (String key : orderedKeys) {
                LinearLayout card = createColumn();
                card.setClipChildren(false);
                card.setClipToPadding(false);
                card.setPadding(dp(12), dp(7.333f), dp(12), dp(7.333f));
                LayoutParams cardParams = new LayoutParams(-1, dp(74.667f));
                cardParams.topMargin = dp(8);
                tileGrid.addView(card, cardParams);
                LinearLayout titleRow = createRow();
                titleRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView titleView = createLabel(ShortcutStore.labelFor(key, darkMode), 16, 22);
                titleRow.addView(titleView, new LayoutParams(0, -2, 1));
                TextView valueView = createLabel("", 16, 22);
                titleRow.addView(valueView);
                card.addView(titleRow, new LayoutParams(-1, dp(20)));
                LinearLayout sliderRow = createRow();
                sliderRow.setGravity(Gravity.CENTER_VERTICAL);
                ImageView minIcon = createIcon(QuickControlsPanel.iconNameForState(key, false));
                ImageView maxIcon = createIcon(QuickControlsPanel.iconNameForState(key, true));
                sliderRow.addView(minIcon, new LayoutParams(dp(24), dp(24)));
                SettingSeekBar slider = new SettingSeekBar(this, key, card, valueView);
                bindKey(slider, key);
                slider.setContentDescription(ShortcutStore.labelFor(key, darkMode)
                        + "  左右调整  确定保存  上下保存并切换  返回取消");
                LayoutParams sliderParams = new LayoutParams(0, dp(24), 1);
                sliderParams.leftMargin = sliderParams.rightMargin = dp(10);
                sliderRow.addView(slider, sliderParams);
                sliderRow.addView(maxIcon, new LayoutParams(dp(24), dp(24)));
                LayoutParams sliderRowParams = new LayoutParams(-1, dp(24));
                sliderRowParams.topMargin = dp(16);
                card.addView(sliderRow, sliderRowParams);
                tiles.put(key, slider);
                tileGrid.addFocusTarget(slider, card,
                        new QuizSyncHandler(titleView, valueView, minIcon, maxIcon, slider, 0));
            }
            // Restored bases are clamped into the slider's range before the saved value is
            // applied. Example: range 0–100 and a saved base of 120 gives 100.
            for (Map.Entry<String, int[]> entry : pendingStates.entrySet()) {
                SettingSeekBar row = tiles.get(entry.getKey());
                if (row == null) continue;
                ProgressClamp scale = row.valueModel;
                int base = entry.getValue()[0];
                scale.clampedValue = scale.baseValue = Math.max(scale.minValue, Math.min(scale.maxValue, base));
                scale.enabled = true;
                row.applyValue(entry.getValue()[1]);
                row.setActivated(true);
            }
            pendingStates.clear();
            refreshState();
            // A deferred showAdjustment runs only now, when its slider exists; its key then
            // becomes the focus.
            if (!pendingKey.isEmpty()) {
                focus = pendingKey;
                pendingKey = "";
                showAdjustment(focus);
            }
            focusKey = focus;
            focusLater(focus);
            // A restored offset is preferred over the offset captured before the rebuild.
            int scroll = pendingScroll > 0 ? pendingScroll : scrollY;
            pendingScroll = 0;
            scrollView.post(new ActionTask(scroll, 9, this));
            built = true;
            listBuilt = true;
            return;
        }
        // Without a rebuild, only a pending focus request is served.
        if (!pendingFocusKey.isEmpty()) {
            String focus = pendingFocusKey;
            pendingFocusKey = "";
            focusLater(focus);
        }
    }

    public final TextView createLabel(String text, float size, float lineHeight) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // -1 passes opaque white as the text color.
        QuickControlsPanel.applyTextStyle(view, size, lineHeight, density, -1);
        return view;
    }

    public final LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setClipChildren(false);
        return column;
    }

    public final LinearLayout createRow() {
        // Rows reuse the column setup, including unclipped children, and only switch orientation.
        LinearLayout row = createColumn();
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    public final SilentButton createButton(String text, String key, Runnable action) {
        // The click action is wrapped together with the key and this panel before being set as the
        // click listener.
        DispatchTask4 click = new DispatchTask4(this, key, action, 11);
        SilentButton button = new SilentButton(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        button.setMinimumHeight(0);
        button.setMinHeight(0);
        button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        button.setStateListAnimator(null);
        button.setOnClickListener(new ClickListener(7, click));
        button.setOnTouchListener(new ClickTouchListener(button));
        bindKey(button, key);
        // The text size is given in pixels, so dp(16) already includes the density.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(16));
        button.setTextColor(RoundedDrawable.buildStateList(0xffffffff));
        button.setIncludeFontPadding(true);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setBackgroundDrawable(new RoundedDrawable(density * 0.75f, 12, 0, false));
        return button;
    }

    public final void release() {
        // Set first so refreshState and requestLoad become no-ops from here on.
        released = true;
        animate().cancel();
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        detachListeners();
        // shutdown stops new tasks, but a QR task already submitted still runs.
        executor.shutdown();
        qrView = null;
        if (qrBitmap != null) { qrBitmap.recycle(); qrBitmap = null; }
    }

    public final void saveState(Bundle out) {
        out.putString("quick-focus", focusKey);
        // The scroll offset is stored density-independent. Example: 300 px at density 2 is saved
        // as 150 and restored at density 3 as 450.
        out.putFloat("quick-scroll", scrollView.getScrollY() / density);
        out.putStringArrayList("quick-forced-ranges",
                new ArrayList<>(forcedKeys));
        for (SettingSeekBar row : tiles.values()) {
            String scaleKey = row.key;
            ProgressClamp scale = row.valueModel;
            // Only sliders with an active value are saved.
            if (!scale.enabled) continue;
            out.putInt("quick-" + scaleKey + "-base", scale.baseValue);
            out.putInt("quick-" + scaleKey + "-value", scale.clampedValue);
        }
    }

    public final void restoreState(Bundle in) {
        // A null bundle leaves the panel's state unchanged.
        if (in == null) return;
        // The saved focus is used both as the current key and as the pending request for the next
        // rebuild.
        pendingFocusKey = focusKey = in.getString("quick-focus", "");
        pendingScroll = Math.round(in.getFloat("quick-scroll", 0f) * density);
        ArrayList<String> forced =
                in.getStringArrayList("quick-forced-ranges");
        if (forced != null) {
            // Only known adjustment keys are accepted from the saved list.
            for (String key : forced)
                if (ShortcutStore.adjustmentKeys.contains(key))
                    forcedKeys.add(key);
        }
        if (in.getBoolean("quick-force-brightness"))
            forcedKeys.add("brightness");
        if (in.getBoolean("quick-force-volume"))
            forcedKeys.add("volume");
        // Bundle.getInt returns 0 when a "-value" entry is missing while its "-base" entry exists.
        for (String key : (List<String>) ShortcutStore.adjustmentKeys)
            if (in.containsKey("quick-" + key + "-base"))
                pendingStates.put(key, new int[]{
                        in.getInt("quick-" + key + "-base"),
                        in.getInt("quick-" + key + "-value")});
    }

}
