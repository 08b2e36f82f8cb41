/*
 * A settings control that shows one choice among string options, read from a TextChannel and shown
 * either as a full inline button row or as a collapsed SettingsRow that opens a panel of option
 * buttons. savedValue holds the stored value and currentValue the one on display; pendingChange
 * marks the panel as open. rebuild() recreates every child view from these fields, records each
 * row of focusable views in rowViews for enabling, and runs layout animations. onInputChanged,
 * refreshFromSource and applyValue change the fields and then call rebuild; the rebuilding flag
 * makes applyValue ignore calls made while a rebuild runs.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.dialog.DispatchTask;
import app.view.CancelableAnimation;

import java.util.ArrayList;
import java.util.Arrays;

public final class OptionSelector extends LinearLayout {
    public final HostActivity host;
    public TextCallback2 presenter;
    public final String key, label;
    public final String[] options, optionLabels;
    public final TextChannel valueSource;
    public final boolean inline;
    public String savedValue, currentValue;
    public final EventSink listener;
    public SettingsRow selectorView;
    public LinearLayout collapsingRow;
    public boolean notifyOnSave;
    /**
     * pendingChange is true while the option panel of the collapsed form is open; laidOut records
     * that rebuild has run at least once.
     */
    public boolean dense, large, locked, laidOut, rebuilding, pendingChange;
    public final Runnable onChange;

    public String query = "";
    /**
     * Each entry is a View[] holding one visual row of controls, refilled by rebuild and walked by
     * setItemsEnabled.
     */
    public final ArrayList rowViews = new ArrayList();
    public boolean enabledState = true;

    public CancelableAnimation pendingAnimation;

    /**
     * options and optionLabels are read by the same index, so optionLabels must be at least as
     * long as options. The first read from the repository sets both savedValue and currentValue.
     */
    public OptionSelector(HostActivity activity, String key, String label, String[] options,
                    String[] optionLabels, TextChannel repository, boolean inline, EventSink listener, Runnable onChange) {
        super(activity);
        this.host = activity;
        this.presenter = new CanvasDelegate(activity);
        this.valueSource = repository;
        this.inline = inline;
        this.key = key;
        this.label = label;
        this.options = options;
        this.optionLabels = optionLabels;
        this.listener = listener;
        this.onChange = onChange;
        setOrientation(LinearLayout.VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);
        currentValue = savedValue = repository.read();
    }

    /**
     * Remembers the flag so rebuild can apply it again to the new buttons. On a TV layout the view
     * stays fully opaque even when disabled; otherwise a disabled control is drawn at 0.55 alpha.
     */
    public final void setItemsEnabled(boolean enabled) {
        enabledState = enabled;
        for (Object row : rowViews) {
            for (View view : (View[]) row) {
                view.setEnabled(enabled);
            }
        }
        setAlpha(enabled || host.isTvLayout() ? 1f : 0.55f);
    }

    /**
     * Returns false with no effect when locked, or when the panel is closed and the shown value
     * already matches the stored one; otherwise it runs applyValue(true).
     */
    public final boolean commitIfChanged() {
        if (locked || (!pendingChange && currentValue.equals(savedValue))) {
            return false;
        }
        applyValue(true);
        return true;
    }

    /**
     * Closes the panel and returns currentValue to savedValue. It rebuilds only when the panel was
     * open, so a closed control keeps its views. With notifyListener set, it posts a MediaTask2
     * with the saved value after the state change.
     */
    public final void applyValue(boolean notifyListener) {
        if (rebuilding) return;
        boolean wasPending = pendingChange;
        if (wasPending || !currentValue.equals(savedValue)) {
            // 值已确认或放弃，清空 query
            query = "";
        }
        pendingChange = false;
        currentValue = savedValue;
        listener.logError(key);
        if (confirmLabel != null) {
            confirmLabel.setText("");
        }
        // wasPending is captured before pendingChange is cleared, because only that earlier state
        // shows whether a rebuild is needed.
        if (wasPending) {
            rebuild();
        }
        if (notifyListener) {
            String selected = savedValue;
            post(new MediaTask2(this, selected, 0));
        }
    }

    public TextView confirmLabel;
    public boolean useStateColors;

    /**
     * A non-empty message is kept in query, passed to the presenter, and onChange runs; no value
     * is reread in that case.
     */
    public final void onInputChanged(String message) {
        pendingFocus = false;
        // 空消息表示已保存成功
        if (message.isEmpty()) {
            query = "";
            String previous = savedValue;
            // Rereads the store instead of trusting currentValue, so the display matches what was
            // actually written.
            String fresh = valueSource.read();
            savedValue = fresh;
            currentValue = fresh;
            pendingChange = false;
            // The toast shows only when notifyOnSave is set and the stored value really changed;
            // saving the same value stays silent.
            if (notifyOnSave && !previous.equals(fresh)) {
                Toaster.showSuccess(host, label + host.selectByMode("\u5df2\u4fdd\u5b58", " saved"));
            }
            listener.logError(key);
            // Focus is read before rebuild, since rebuild removes the focused buttons.
            boolean hadFocus = hasFocus();
            rebuild();
            if (hadFocus && isShown()) {
                String selected = savedValue;
                post(new MediaTask2(this, selected, 0));
            }
            return;
        }
        query = message;
        presenter.accept3(message);
        onChange.run();
    }

    public final boolean hasChanges() {
        return !currentValue.equals(savedValue);
    }

    /**
     * Scales the value by 0.75 before host conversion, so dp(16) asks the host for 12 units.
     */
    public final int dp(float value) {
        return host.toPixels(value * 0.75f);
    }

    public boolean pendingFocus;

    /**
     * Takes a value changed elsewhere. When the collapsed row exists and the panel is closed, only
     * its value text is updated, with no rebuild. Otherwise the view rebuilds, unless it holds
     * focus, so the user's position among the buttons is not disturbed.
     */
    public final void refreshFromSource() {
        String freshValue = valueSource.read();
        if (freshValue.equals(savedValue)) return;
        savedValue = freshValue;
        if (selectorView != null && !pendingChange) {
            currentValue = freshValue;
            int valueIdx = Arrays.asList(options).indexOf(freshValue);
            // Values not found in options are shown as their raw string.
            selectorView.setValueText(valueIdx >= 0 ? optionLabels[valueIdx] : freshValue);
            return;
        }
        if (!hasFocus()) {
            currentValue = freshValue;
            rebuild();
        }
    }

    public FadeOutOnDetach overlayAnimation;

    /**
     * Recreates the views for the current state. Before removing anything it records up to 18
     * visible sibling views from at most 4 ancestor levels, stopping at a ScrollView, with their
     * current top plus translation. DispatchTask can then animate them from those starting points
     * after the layout changes.
     */
    public final void rebuild() {
        laidOut = true;

        // Any earlier layout animation is cancelled first, so two animations never drive the same
        // siblings.
        if (pendingAnimation != null) pendingAnimation.cancel();
        Runnable detachOverlayListener = new ClearFieldTask(this, 0);
        if (ViewAnimations.isAnimatable(this)) {
            ArrayList<View> targets = new ArrayList<View>();
            ArrayList<Float> starts = new ArrayList<Float>();
            Rect rect = new Rect();
            View anchor = this;
            for (int depth = 0; depth < 4 && anchor.getParent() instanceof ViewGroup && targets.size() < 18; ++depth) {
                ViewGroup parent = (ViewGroup) anchor.getParent();
                if (parent instanceof ScrollView) {
                    break;
                }
                for (int childIndex = 0; childIndex < parent.getChildCount() && targets.size() < 18; ++childIndex) {
                    View child = parent.getChildAt(childIndex);
                    if (child != anchor && child.getVisibility() == View.VISIBLE && child.getGlobalVisibleRect(rect)) {
                        targets.add(child);
                        // A start is the position as drawn: a sibling at top 200 with translation
                        // -10 is stored as 190.
                        starts.add(child.getTop() + child.getTranslationY());
                    }
                }
                anchor = parent;
            }
            pendingAnimation = CancelableAnimation.create(this, new DispatchTask(detachOverlayListener, this, targets, starts, 18));
        } else {
            pendingAnimation = null;
        }
        // From here until the end of the method, applyValue returns at once.
        rebuilding = true;
        // Captured before collapsingRow is cleared: it tells whether an option panel was already
        // on screen, which decides below whether the new panel gets the entry offset.
        final boolean collapse = collapsingRow != null;
        if (overlayAnimation != null) {
            overlayAnimation.dismiss();
            overlayAnimation = null;
        }
        // Only a collapsed, non-locked control whose panel is now closing animates the old panel
        // out. Inline and locked forms simply drop it.
        if (collapse && !pendingChange && !inline && !locked) {
            // 把旧的选项面板移到根视图的 overlay 上做收起动画
            LinearLayout oldRow = collapsingRow;
            Runnable onFadeEnd = new ClearFieldTask(this, 1);
            FadeOutOnDetach fade = null;
            // The move is skipped when the panel cannot animate, is fully transparent, or has no
            // ViewGroup root; the panel is then discarded with the other children.
            if (ViewAnimations.isAnimatable(oldRow) && !(oldRow.getAlpha() <= 0.0f) && oldRow.getRootView() instanceof ViewGroup) {
                ViewGroup rootView = (ViewGroup) oldRow.getRootView();
                Rect visible = new Rect();
                if (oldRow.getLocalVisibleRect(visible)) {
                    Rect bounds = new Rect();
                    oldRow.getDrawingRect(bounds);
                    rootView.offsetDescendantRectToMyCoords(oldRow, bounds);
                    oldRow.clearFocus();
                    oldRow.setEnabled(false);
                    oldRow.setDescendantFocusability(393216);
                    oldRow.animate().cancel();
                    oldRow.setTranslationX(0.0f);
                    oldRow.setTranslationY(0.0f);
                    rootView.getOverlay().add(oldRow);
                    oldRow.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
                    oldRow.setClipBounds(visible);
                    // The horizontal shift is proportional to screen width: 1920 px gives 1920 *
                    // -6 / 960 = -12 px.
                    float shift = oldRow.getResources().getDisplayMetrics().widthPixels * -6 / 960.0f;
                    fade = new FadeOutOnDetach(oldRow, shift, new DispatchTask2(rootView, oldRow, onFadeEnd, 0));
                }
            }
            overlayAnimation = fade;
        }
        // Cleared in every case: the old panel has either moved to the overlay or is about to be
        // removed.
        collapsingRow = null;
        // In the collapsed form the existing SettingsRow is kept and only views after it are
        // removed. Inline and locked forms drop everything, including any row.
        if (selectorView != null && !inline && !locked) {
            for (int i = getChildCount() - 1; i >= 0; --i) {
                View child = getChildAt(i);
                if (child != selectorView) {
                    removeViewAt(i);
                }
            }
        } else {
            selectorView = null;
            removeAllViews();
        }
        rowViews.clear();
        // Only the inline form is padded, by dp(16) at the sides and dp(12) at top and bottom.
        setPadding(inline ? dp(16.0f) : 0, inline ? dp(12.0f) : 0, inline ? dp(16.0f) : 0, inline ? dp(12.0f) : 0);
        confirmLabel = null;

        {
            LinearLayout labelRow;

            if (this.inline) {
                ViewGroup headerRow = host.createRow();
                TextView labelView = host.createTextView(this.label, 12);
                float ts = large ? 18.56f : 16.64f;
                float fl = large ? 26.26f : 23.0f;
                QuickControlsPanel.applyTextStyle(labelView, ts, fl, this.host.uiScale, -1);
                QuickControlsPanel.applyTypeface(labelView, 500);
                headerRow.addView(labelView, new LinearLayout.LayoutParams(0, -2, 1.0f));

                // The status text is non-empty only while the shown value differs from the stored
                // one.
                confirmLabel = host.createTextView(
                    currentValue.equals(savedValue) ? "" : "待确定", 12);
                QuickControlsPanel.applyTextStyle(confirmLabel, 12.16f, 18.24f, this.host.uiScale, -1);
                headerRow.addView(confirmLabel);

                LinearLayout.LayoutParams rowLp =
                        new LinearLayout.LayoutParams(-1, -2);
                rowLp.bottomMargin = dp(8.0f);
                addView(headerRow, rowLp);
            } else if (!this.locked) {
                // The SettingsRow is created once and reused across rebuilds; later passes only
                // correct its height and labels.
                if (selectorView == null) {
                    selectorView = new SettingsRow(host, label, "");
                    selectorView.setOnClickListener(new ClickListener(3, this));
                    selectorView.setTag("appearance-" + key);
                    selectorView.setId(View.generateViewId());
                    selectorView.setFocusableInTouchMode(true);
                    addView(selectorView, new LinearLayout.LayoutParams(-1, dp(large ? 59.95f : 59.63f)));
                }
                // Recomputed on each pass because large may have changed since the row was
                // created; a relayout is requested only when the height differs.
                int rowHeightPx = dp(large ? 59.95f : 59.63f);
                if (selectorView.getLayoutParams().height != rowHeightPx) {
                    selectorView.getLayoutParams().height = rowHeightPx;
                    selectorView.requestLayout();
                }
                selectorView.applyTextSizes();
                if (large) selectorView.setTextSizes(14.016f, 11.52f);
                selectorView.hideIcon();
                // 显示当前选中项的 label
                int si = Arrays.asList(options).indexOf(savedValue);
                selectorView.setValueText(si >= 0 ? optionLabels[si] : savedValue);
                selectorView.setArrowIcon(pendingChange ? "settings-up" : "arrow");
                rowViews.add(new View[]{selectorView});
            }

            // Buttons are built for the inline form, the locked form, or an open panel; a closed
            // collapsed control shows only its SettingsRow.
            if (inline || pendingChange || locked) {
                LinearLayout optionRow = host.createColumn();
                // Only the dropdown panel of the collapsed form gets its own padding, background
                // and scroll container.
                if (!this.inline && !this.locked) {
                    optionRow.setPadding(dp(dense ? 4.8f : 8.32f), dp(6.4f), dp(dense ? 4.8f : 8.32f), dp(8.32f));
                    optionRow.setBackgroundDrawable(host.createGradientBackground(15.0f, 520093696, 520093696, 0));
                }
                addView(optionRow, new LinearLayout.LayoutParams(-1, -2));
                labelRow = new LinearLayout(host);
                labelRow.setOrientation(inline ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                labelRow.setClipChildren(false);
                labelRow.setClipToPadding(false);
                if (!this.inline && !this.locked) {
                    ScrollSizeView inner = new ScrollSizeView(this, host, 1);
                    inner.setFillViewport(false);
                    inner.setVerticalScrollBarEnabled(false);
                    inner.setPadding(dp(dense ? 4.8f : 25.6f), dp(10.24f),
                        dp(dense ? 4.8f : 25.6f), dp(10.24f));
                    inner.setClipToPadding(true);
                    inner.addView(labelRow, new FrameLayout.LayoutParams(-1, -2));
                    optionRow.addView(inner, new LinearLayout.LayoutParams(-1, -2));
                } else {
                    optionRow.addView(labelRow, new LinearLayout.LayoutParams(-1, -2));
                }
                final int pressedSentinel = options.length;
                ArrayList rowBucket = new ArrayList();
                ArrayList inlineRow = new ArrayList();
                ViewGroup currentRow;
                for (int ix = 0; ix < pressedSentinel; ++ix) {
                    String opt = options[ix];
                    final String optStr = opt;
                    String lbl = optionLabels[ix];
                    // The button text is replaced next by a label with a check mark on the saved
                    // option, so selection follows savedValue and not currentValue.
                    Button btn = host.createButton(lbl,
                        new MediaTask2(this, optStr, 1));
                    btn.setText(CheckLabelDrawable.labelWithCheck(optionLabels[ix], savedValue.equals(opt),
                        this.host.uiScale));
                    btn.setTag("appearance-" + key + "-" + opt);
                    btn.setId(View.generateViewId());
                    btn.setFocusableInTouchMode(true);
                    btn.setContentDescription(optionLabels[ix]);
                    btn.setSelected(savedValue.equals(opt));
                    float btnTs = inline ? (large ? 12.0f : 10.08f) : 11.52f;
                    btn.setTextSize(0, btnTs * this.host.uiScale);
                    btn.setIncludeFontPadding(false);
                    btn.setPadding(dp(inline ? 8.0f : 12.8f),
                        dp(inline ? 9.96f : 8.96f),
                        dp(inline ? 8.0f : 12.8f),
                        dp(inline ? 9.96f : 8.96f));
                    // The "icon-shape" key gets a shape preview drawable above the label.
                    boolean isIconShapeField = "icon-shape".equals(key);
                    if (inline || dense) {
                        btn.setSingleLine(true);
                    }
                    btn.setGravity(17);  // 居中对齐
                    float uiScaleVal = this.host.uiScale;
                    // The saved option gets a brighter fill and stroke than the others.
                    int fillColor = savedValue.equals(opt) ? 0x1cffffff : 0x0dffffff;
                    int strokeColor = savedValue.equals(opt) ? 0x4dffffff : 0x1fffffff;
                    boolean prominentBorder = dense && savedValue.equals(opt);
                    btn.setBackgroundDrawable(new LayerDrawable(new Drawable[]{
                            new RoundedDrawable(uiScaleVal, 12.0f, 12.0f,
                                        fillColor, strokeColor, false,
                                        prominentBorder),
                            new ColorDrawable(0)
                    }));
                    ColorStateList textColor;
                    // With useStateColors, the background set above is replaced: selection is
                    // drawn from the selected state, and the vertical padding becomes dp(9.96) in
                    // both forms.
                    if (useStateColors) {
                        StateListDrawable stateBg = new StateListDrawable();
                        // 选中态：白底
                        stateBg.addState(new int[]{android.R.attr.state_selected},
                            host.createGradientBackground(12.0f, -1, -1, 0));
                        // 普通态：半透明边框
                        stateBg.addState(new int[0],
                            new RoundedDrawable(this.host.uiScale, 12.0f, 12.0f,
                                        0x0dffffff, 0x1fffffff, false, false));
                        btn.setBackgroundDrawable(new LayerDrawable(new Drawable[]{
                                stateBg,
                                new ColorDrawable(0)
                        }));
                        btn.setPadding(dp(inline ? 8.0f : 12.8f),
                            dp(9.96f),
                            dp(inline ? 8.0f : 12.8f),
                            dp(9.96f));
                        textColor = new ColorStateList(new int[][]{
                                new int[]{android.R.attr.state_selected},
                                new int[]{android.R.attr.state_focused, android.R.attr.state_window_focused},
                                new int[0]
                        }, new int[]{
                                -436207616, // 选中态：半透明黑
                                -436207616, // 焦点态：半透明黑
                                -1              // 普通态：白色
                        });
                    } else {
                        textColor = RoundedDrawable.buildStateList(-1);
                    }
                    btn.setTextColor(textColor);
                    if (isIconShapeField) {
                        Drawable iconDraw = new FocusRingDrawable2(this, opt);
                        boolean isRect = "rectangle".equals(opt);
                        // A "rectangle" preview is wider (dp(48.64)) than other shapes (dp(32));
                        // all share the same height.
                        iconDraw.setBounds(0, 0, dp(isRect ? 48.64f : 32.0f),
                                        dp(40.96f));
                        btn.setCompoundDrawables(null, iconDraw, null, null);
                        btn.setCompoundDrawablePadding(dp(7.04f));
                        btn.setHorizontallyScrolling(false);
                        btn.setTextAlignment(4); // TEXT_ALIGNMENT_CENTER
                    }

                    // Inline buttons keep font padding, and their vertical padding is removed
                    // unless they carry a shape preview.
                    if (inline) {
                        btn.setIncludeFontPadding(true);
                        if (!isIconShapeField) {
                            btn.setPadding(btn.getPaddingLeft(), 0,
                                btn.getPaddingRight(), 0);
                        }
                    }

                    btn.setOnFocusChangeListener(new FocusDispatcher(this, optStr, 9));
                    rowBucket.add(btn);
                }
                // Dense mode prefers two columns and falls back to one if any label, measured with
                // its check mark, would not fit in half the usable width. Before the view has a
                // width it keeps two columns.
                if (dense) {
                    int columns = 2;
                    if (getWidth() != 0) {
                        // Removes padding, four dp(4.8) insets and one dp(8) gap. If dp(4.8) is 4
                        // px and dp(8) is 6 px, a 406 px view with no padding leaves 406 - 16 - 6
                        // = 384, so each column is 192 px.
                        int availablePx = getWidth() - getPaddingLeft() - getPaddingRight() - dp(4.8f) * 4 - dp(8.0f);
                        int singleColPx = availablePx / 2;
                        for (Object obj : rowBucket) {
                            Button b = (Button) obj;
                            double textWidthPx = Math.ceil(Layout.getDesiredWidth(
                                CheckLabelDrawable.labelWithCheck(
                                    b.getContentDescription().toString(), true, this.host.uiScale), b.getPaint()));
                            int chromeHorizontalPadding = b.getCompoundPaddingLeft()
                                                        + b.getCompoundPaddingRight();
                            int neededPx = (int) textWidthPx + chromeHorizontalPadding;
                            if (neededPx > singleColPx) {
                                columns = 1;
                                break;
                            }
                        }
                    }
                    currentRow = null;
                    ArrayList rowButtons = new ArrayList();
                    for (int bi = 0; bi < rowBucket.size(); ++bi) {
                        Button icon = (Button) rowBucket.get(bi);
                        // Buttons fill rows left to right: with 2 columns, index 3 is column 1 of
                        // row 1.
                        int ci = bi % columns; // index in the row
                        if (ci == 0) {
                            currentRow = host.createRow();
                            currentRow.setClipChildren(false);
                            rowButtons.clear();
                            LinearLayout.LayoutParams rowLayoutParams =
                                new LinearLayout.LayoutParams(-1, -2);
                            if (bi > 0) rowLayoutParams.topMargin = dp(6.4f);
                            labelRow.addView(currentRow, rowLayoutParams);
                        }
                        // 设置最小高度
                        icon.setMinHeight(dp(43.52f));
                        icon.setMinimumHeight(dp(43.52f));
                        LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(0, -1, 1.0f); // weight=1
                        if (ci > 0) lp.leftMargin = dp(8.0f);
                        currentRow.addView(icon, lp);
                        rowButtons.add(icon);
                        // 行已满或最后一个选项：记录该行的按钮
                        if (ci == columns - 1 || bi == options.length - 1) {
                            rowViews.add(rowButtons.toArray(new View[0]));
                            // 双列中只有一个按钮的行：补一个占位视图
                            if (columns > 1 && ci == 0) {
                                LinearLayout.LayoutParams filler =
                                    new LinearLayout.LayoutParams(0, -1, 1.0f);
                                filler.leftMargin = dp(8.0f);
                                currentRow.addView(new View(host), filler);
                            }
                        }
                    }
                } else {
                    // Outside dense mode, inline buttons share one horizontal row at equal weight
                    // and count as a single rowViews entry; the panel form stacks full-width
                    // buttons, each its own entry.
                    for (Object obj : rowBucket) {
                        Button icon = (Button) obj;
                        // Inline shape buttons get a minimum height and wrap their content so the
                        // preview fits.
                        boolean varheight = inline && "icon-shape".equals(key);
                        float buttonheight = inline
                            ? (large ? 51.2f
                                  : ("icon-shape".equals(key) ? 86.4f : 43.52f))
                            : 43.52f;
                        int height = dp(buttonheight);
                        if (varheight) {
                            icon.setMinHeight(height);
                            icon.setMinimumHeight(height);
                            height = -2;  // WRAP_CONTENT
                        }
                        int w = inline ? 0 : -1; // inline=均分, 否则 MATCH_PARENT
                        float weight = inline ? 1.0f : 0.0f;
                        LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(w, height, weight);
                        if (inline) {
                            if (rowBucket.indexOf(icon) > 0) lp.leftMargin = dp(8.0f);
                        } else {
                            lp.setMargins(dp(3.2f), dp(3.2f), dp(3.2f), dp(3.2f));
                        }
                        labelRow.addView(icon, lp);
                        if (inline) {
                            inlineRow.add(icon);
                        } else {
                            rowViews.add(new View[]{icon});
                        }
                    }
                }
                if (inline) {
                    rowViews.add(inlineRow.toArray(new View[0]));
                }
                // The new panel becomes the one to animate out on a later collapse.
                if (!inline && !this.locked) {
                    collapsingRow = optionRow;
                    // When no panel was shown before, the new one starts transparent with a dp(6)
                    // upward offset for ViewAnimations; when a panel was already shown it appears
                    // in place.
                    if (!collapse) {
                        optionRow.setAlpha(0.0f);
                        ViewAnimations.animateTranslationY(optionRow, -dp(6.0f));
                    }
                }
            }
        }
        // New buttons take the last enabled state, which setItemsEnabled stores.
        setItemsEnabled(enabledState);

        rebuilding = false;
        // onChange is posted, so it runs after this pass and after rebuilding is cleared.
        post(this.onChange);
    }

    /**
     * Before the first build only the flag is set; the build on attach will use it.
     */
    public final void setDense() {
        dense = true;
        if (laidOut) {
            rebuild();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Builds only on the first attach; later attaches keep the existing views. The focus
        // listener is added on each attach and removed on detach.
        if (!laidOut) rebuild();
        // 监听全局焦点变化
        getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusListener);
    }

    @Override
    public final void onDetachedFromWindow() {
        // detach 时停止所有进行中的动画
        if (overlayAnimation != null) {
            overlayAnimation.dismiss();
            overlayAnimation = null;
        }
        if (pendingAnimation != null) {
            pendingAnimation.cancel();
            pendingAnimation = null;
        }
        getViewTreeObserver().removeOnGlobalFocusChangeListener(globalFocusListener);
        super.onDetachedFromWindow();
    }

    public final GlobalFocusListener globalFocusListener = new GlobalFocusListener(1, this);
}
