/*
 * Builds one dialog sheet and rebuilds its content in place for whichever section is current: the
 * help topic list or a single topic, community, about, device, open source, license, logs, desktop
 * guard, or update. show creates the SheetDialog and calls render. navigate and goBack change
 * section, pendingSection and returnSection and then render again. render clears the content
 * layout, builds the current section and posts a focus request for the view tagged with
 * returnSection. resetContent is called before each section change made through navigate; it bumps
 * generation, frees bitmaps and the WebView, and detaches the guard and update helpers.
 * isSheetOpen gates render and goBack, so both do nothing while sheet is null or closed is set.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dispatch.StatusReporter;
import app.ui.TagKeys;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;

public final class HelpSheet {
    /**
     * Five topic titles indexed by topicIndex. topicBodies and topicActions use the same order, so
     * all three arrays must stay the same length, and the list loop in render is hard-coded to
     * five.
     */
    public static final String[] topicTitles = {
        "\u6309 HOME \u56de\u5230\u539f\u684c\u9762",
        "\u5f00\u673a\u6ca1\u6709\u8fdb\u5165 Quiet TV",
        "\u66f4\u65b0\u65e0\u6cd5\u5b89\u88c5",
        "\u5982\u4f55\u6062\u590d\u539f\u684c\u9762",
        "\u5f00\u673a\u5e7f\u544a\u53ef\u4ee5\u5173\u95ed\u5417"
    };
    /**
     * Body text for each topic, read only in render's single-topic branch at
     * topicBodies[topicIndex].
     */
    public static final String[] topicBodies = {
        "\u5148\u67e5\u770b\u684c\u9762\u63a5\u7ba1\u72b6\u6001\u3002\u82e5\u9700\u8981\u5904\u7406\uff0c\u901a\u8fc7\u7535\u8111\u68c0\u67e5\u5f53\u524d\u673a\u578b\u7684 HOME \u914d\u7f6e\uff0c\u4fdd\u7559\u5df2\u6709\u6062\u590d\u8bb0\u5f55\u3002",
        "\u9ed8\u8ba4\u684c\u9762\u8bbe\u7f6e\u5b8c\u6210\u540e\uff0c\u4ecd\u9700\u5206\u522b\u786e\u8ba4\u91cd\u542f\u3001\u65ad\u7535\u5f00\u673a\u4e0e\u5f85\u673a\u5524\u9192\u3002\u8bf7\u901a\u8fc7\u7535\u8111\u6838\u5bf9\u539f\u6709\u914d\u7f6e\u3002",
        "\u6309\u63d0\u793a\u5141\u8bb8\u5b89\u88c5\u6765\u6e90\uff0c\u6216\u4f7f\u7528\u7cfb\u7edf\u5b89\u88c5\u5668\u786e\u8ba4\u3002\u8fd4\u56de\u5e94\u7528\u4e0d\u4ee3\u8868\u5b89\u88c5\u6210\u529f\uff0c\u9700\u6838\u5bf9\u7248\u672c\uff1b\u65e0\u6cd5\u5b89\u88c5\u65f6\u53ef\u901a\u8fc7\u7535\u8111\u66f4\u65b0\u3002",
        "\u5728\u684c\u9762\u7ba1\u7406\u4e2d\u9009\u62e9\u5207\u6362\u5230\u539f\u684c\u9762\uff1b\u518d\u6b21\u5207\u56de\u65f6\u6062\u590d\u5207\u6362\u524d\u7684\u8bbe\u7f6e\u3002\u72b6\u6001\u5f85\u6838\u5bf9\u65f6\u5148\u68c0\u67e5\u539f\u6709\u6062\u590d\u8bb0\u5f55\u3002",
        "\u652f\u6301\u60c5\u51b5\u53d6\u51b3\u4e8e\u54c1\u724c\u3001\u673a\u578b\u4e0e\u56fa\u4ef6\u3002\u5f53\u524d\u6ca1\u6709\u53ef\u901a\u7528\u4e8e\u5404\u7535\u89c6\u7684\u5173\u95ed\u65b9\u5f0f\uff0c\u53ef\u5148\u901a\u8fc7\u7535\u8111\u67e5\u770b\u9002\u914d\u8bf4\u660e\u3002"
    };
    /**
     * Label for the primary (second) action button on each topic page, chosen by the same
     * topicIndex.
     */
    public static final String[] topicActions = {
        "\u67e5\u770b\u684c\u9762\u72b6\u6001",
        "\u8bbe\u7f6e\u4e0e\u7535\u8111\u534f\u52a9",
        "\u67e5\u770b\u8f6f\u4ef6\u66f4\u65b0",
        "\u684c\u9762\u6062\u590d",
        "\u67e5\u770b\u7535\u8111\u8bf4\u660e"
    };
    public final AppManagementActivity activity;
    public final FocusTask2 host;
    public final DesktopGuard guard;
    /**
     * One background thread, so background loads such as the device memory and storage read run
     * one after another and never in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final DiagnosticPanel contentLoader;
    public final UpdateDialog updater;
    /**
     * Registered with the UpdateManager singleton in the constructor; the 0 selects its behaviour
     * inside UpdateCheckTask.
     */
    public final UpdateCheckTask listener = new UpdateCheckTask(0, this);

    public SheetDialog sheet;
    /**
     * Name of the section now shown; render switches on it. "help" is the topic list, or a single
     * topic when topicIndex >= 0.
     */
    public String section = "help";
    /**
     * Section the sheet was opened with. show uses it to pick the dialog size, and open2 sets it
     * together with section.
     */
    public String rootSection = "help";
    /**
     * Section that back returns to from a sub-page. While it is non-empty, goBack navigates there
     * instead of dismissing, and the close button shows its back label.
     */
    public String pendingSection = "";
    public Bundle savedState;
    public boolean closed;
    /**
     * Tag of the view that should get focus after a render, posted through DispatchRunnable. Empty
     * when no particular view is wanted.
     */
    public String returnSection = "";
    /**
     * When non-empty, render appends it as a white text line under the section content. Only the
     * license branch sets it, when the asset cannot be read; navigate clears it.
     */
    public String errorMessage = "";
    /**
     * Counter bumped by every resetContent and once more when the device section starts its
     * background read. A value captured earlier stops matching once the section is rebuilt or
     * left.
     */
    public int generation;
    /**
     * Bitmap of the QR image for the community or open-source section. resetContent recycles it,
     * so at most one is held at a time.
     */
    public Bitmap qrBitmap;
    public WebView webView;
    public TextView storageView;
    public TextView memoryView;
    /**
     * -1 means the help list is showing; 0..4 selects a topic. In the guard section, 4 selects the
     * "computer" screen.
     */
    public int topicIndex = -1;
    public View focusedView;
    public AlphaFadeView closeButton;
    /**
     * open2 sets this to true, but no code here reads or clears it.
     */
    public boolean firstOpen = true;

    /**
     * Builds the helpers that draw into the shared sheet, then registers the update listener and
     * runs it once straight away, so update state can be acted on before the sheet is first shown.
     */
    public HelpSheet(AppManagementActivity activity, FocusTask2 host) {
        this.activity = activity;
        this.host = host;
        contentLoader = new DiagnosticPanel(activity);
        guard = new DesktopGuard(activity, new TaskRunnable3(2));
        updater = new UpdateDialog(activity);
        UpdateManager.getInstance(activity).listeners.add(listener);
        listener.runUpdateAction();
    }

    /**
     * Adds a pill-shaped button to a horizontal row. Every button after the first gets a dp(8)
     * left gap. The text size is in pixels: uiScale * 11.712. primary only changes the two
     * background colours passed to RoundedDrawable.
     */
    public final void addActionButton(LinearLayout parent, Runnable action, String label,
                                      String focusTag, boolean primary) {
        // -2 and -1 are WRAP_CONTENT and MATCH_PARENT: the width follows the label and the height
        // fills the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1);
        if (parent.getChildCount() > 0) {
            params.leftMargin = dp(8.0F);
        }
        AlphaFadeView button = activity.createButton(label, action);
        setupFocusable(button, focusTag);
        button.setTextSize(0, activity.uiScale * (8.0F * 1.464F));
        int horizontal = dp(17.28F);
        int vertical = dp(8.0F * 1.2F);
        button.setPadding(horizontal, vertical, horizontal, vertical);
        button.setBackgroundDrawable(new RoundedDrawable(
                activity.uiScale, 21.12F, 12.0F,
                primary ? 704643071 : 234881023, primary ? 1308622847 : 536870911,
                false, false));
        button.setTextColor(RoundedDrawable.buildStateList(-1));
        parent.addView(button, params);
    }

    /**
     * Back handling, in priority order. The guard and update sections pass back to their own
     * helper. An open help topic returns to the topic list and focuses that topic's row. A
     * sub-page goes to pendingSection. Otherwise the dialog is dismissed.
     */
    public final void goBack() {
        if (!isSheetOpen()) {
            return;
        }
        if (section.equals("guard")) {
            guard.onBackPressed();
            return;
        }
        if (section.equals("update")) {
            updater.onCloseClick();
            return;
        }
        // The index is saved before topicIndex is reset, so the returning list can refocus the
        // row, e.g. index 2 gives the tag "help-topic-2".
        if (section.equals("help") && topicIndex >= 0) {
            int index = topicIndex;
            topicIndex = -1;
            returnSection = TagKeys.concat("help-topic-", index);
            render();
            return;
        }
        if (!pendingSection.isEmpty()) {
            String target = pendingSection;
            // Going back to opensource also sets pending "about", so a second back from there
            // returns to about. The focus tag names the row that led to the section being left;
            // any other section falls back to "help-topic-logs", the export-logs button.
            navigate(target, target.equals("opensource") ? "about" : "",
                     section.equals("device") ? "help-device" :
                            (section.equals("opensource") ? "help-opensource" :
                                    (section.equals("license") ? "help-license" : "help-topic-logs")));
            return;
        }
        sheet.dialog.dismiss();
    }

    /**
     * Adds a full-width child to the sheet content, folding its top gap with the previous child's
     * bottom margin so the two do not add up. Example: previous bottomMargin = dp(16) and topDp =
     * 24 gives topMargin = dp(24) - dp(16); if the previous margin is larger, the result is
     * clamped to 0. This assumes every earlier child carries LinearLayout.LayoutParams.
     */
    public final void addSpaced(View view, float topDp, float bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // Both values are in pixels: the previous margin was already passed through dp when it was
        // set.
        int previous = sheet.contentLayout.getChildCount() == 0 ? 0 :
                ((LinearLayout.LayoutParams) sheet.contentLayout.getChildAt(
                        sheet.contentLayout.getChildCount() - 1).getLayoutParams()).bottomMargin;
        params.topMargin = Math.max(0, dp(topDp) - previous);
        params.bottomMargin = dp(bottomDp);
        sheet.contentLayout.addView(view, params);
    }

    /**
     * Single-line, vertically centred label in a fixed dark colour. Used for the community panel;
     * the text size is uiScale * textSizeDp pixels, while minHeightDp goes through toPixels
     * without the 0.75 factor in dp.
     */
    public final TextView createLabel(String text, float textSizeDp, float minHeightDp,
                                      int weight, String focusTag) {
        // The text size is overridden straight after creation, so the 12 passed here does not
        // decide the final size.
        TextView label = activity.createTextView(text, 12);
        label.setTextSize(0, activity.uiScale * textSizeDp);
        label.setTag(focusTag);
        label.setTextColor(-15724268);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        label.setGravity(16);
        label.setMinHeight(activity.toPixels(minHeightDp));
        QuickControlsPanel.applyTypeface(label, weight);
        return label;
    }

    /**
     * Paragraph with two preset styles. A secondary paragraph is smaller (14.464 vs 17.28), with a
     * tighter line height, a smaller top gap and a larger bottom gap.
     */
    public final void addParagraph(String text, boolean secondary) {
        float size = secondary ? 14.464F : 17.28F;
        float lineHeight = secondary ? 23.8656F : 29.376F;
        float topSpacing = secondary ? 10.24F : 17.28F;
        float bottomSpacing = secondary ? 19.2F : 17.28F;
        addSpaced(createTextView(text, size, lineHeight), topSpacing, bottomSpacing);
    }

    /**
     * Builds the dialog for rootSection, sizes it, renders the first section, shows it, and then
     * asks for focus on returnSection. The focused view is saved first so it can be restored
     * later.
     */
    public final void show() {
        focusedView = activity.getCurrentFocus();
        sheet = new SheetDialog(activity, "", null);
        closeButton = sheet.addCloseButton("关闭", new HelpAction(this, 7));
        // The community section gets a fixed 548 x 348 box. Other sections wrap their content, at
        // width 560 for help and 450 otherwise, with 460 as the second size argument.
        if (rootSection.equals("community")) {
            sheet.applyFixedSize(548.0F, 348.0F);
        } else {
            sheet.applyWrapLayout(rootSection.equals("help") ? 560.0F : 450.0F, 460.0F);
        }
        setupFocusable(closeButton, "sheet-close");
        QuietTvUtils.setShowListener(sheet.dialog, new HelpAction(this, 7));
        // The sheet is captured in a local so the dismiss listener is tied to this dialog instance
        // and not to whatever the field points to later.
        SheetDialog target = sheet;
        sheet.dialog.setOnDismissListener(new SheetDismissListener(this, target, 11));
        render();
        sheet.show(null);
        // Guard and update manage their own focus, so they are skipped. render has already posted
        // the same request; this one runs after sheet.show.
        if (!section.equals("update") && !section.equals("guard") && isSheetOpen()) {
            String initial = returnSection;
            sheet.contentLayout.post(new DispatchRunnable(this, initial, 0));
        }
    }

    /**
     * Section switch: old content is torn down first so its bitmaps, WebView and helper links are
     * released. Any saved state and error are dropped before the new section renders.
     */
    public final void navigate(String target, String pending, String returnFocus) {
        resetContent();
        section = target;
        pendingSection = pending;
        returnSection = returnFocus;
        errorMessage = "";
        savedState = null;
        render();
    }

    /**
     * Rounded panel added to the content with a dp(16) bottom gap. It is returned so callers can
     * fill it with rows after it is in place.
     */
    public final LinearLayout createSectionLayout() {
        LinearLayout layout = activity.createPanel();
        layout.setBackgroundDrawable(activity.createGradientBackground(
                15.0F, 234881023, 234881023, 536870911));
        addSpaced(layout, 0.0F, 16.0F);
        return layout;
    }

    /**
     * Gives a view a focus tag, a fresh id and focus in touch mode. The id is needed because
     * next-focus links such as the community close button's point at ids. FocusDispatcher gets the
     * tag so focus changes can be tracked per view.
     */
    public final void setupFocusable(View view, String tag) {
        view.setTag(tag);
        view.setId(View.generateViewId());
        view.setFocusableInTouchMode(true);
        view.setOnFocusChangeListener(new FocusDispatcher(this, tag, 10));
    }

    /**
     * Called before each section switch through navigate. Bumping generation first means a
     * background result started for the old section no longer matches. Bitmaps are recycled and
     * nulled, and the WebView is stopped and destroyed before its reference is dropped.
     */
    public final void resetContent() {
        generation++;
        storageView = null;
        memoryView = null;
        contentLoader.reset();
        updater.reset();
        guard.pause();
        guard.logView.reset();
        if (guard.qrBitmap != null) {
            guard.qrBitmap.recycle();
            guard.qrBitmap = null;
        }
        // Detaching the guard from the sheet and its dismiss action keeps it from drawing into or
        // closing the dialog once another section owns it.
        guard.sheet = null;
        guard.dismissAction = null;
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    public final boolean isSheetOpen() {
        return sheet != null && !closed;
    }

    /**
     * Scales design units by 0.75 before the activity's conversion, e.g. dp(8) equals toPixels(6)
     * and dp(32) equals toPixels(24).
     */
    public final int dp(float dp) {
        return activity.toPixels(dp * 0.75F);
    }

    /**
     * Rebuilds the whole content for the current section. Each call clears all views, resets the
     * close button's text and listener and the key listener, then builds one branch.
     */
    public final void render() {
        if (!isSheetOpen()) {
            return;
        }

        // Saved here and restored near the end, so the focus target posted after the build is the
        // one that was current when render began.
        String previousReturnSection = returnSection;
        sheet.contentLayout.removeAllViews();
        sheet.setActionsVisible(false);
        closeButton.setOnClickListener(new ClickListener(4, this));
        // The first label is used only when there is no pending section and no help topic is open;
        // every other case shows the second, matching what goBack will do.
        closeButton.setText(pendingSection.isEmpty() && (!section.equals("help") || topicIndex < 0) ? "关闭" : "返回");
        closeButton.setContentDescription(closeButton.getText());
        sheet.dialog.setOnKeyListener(new DialogKeyListener(9, this));

        sheet.titleView.setText(
                section.equals("about") ? "关于 Quiet TV" :
                section.equals("community") ? "加入交流群" :
                section.equals("device") ? "设备信息" :
                section.equals("opensource") ? "开源信息" :
                section.equals("license") ? "开源许可与致谢" : "常见问题");
        if (section.equals("help")) {
            // Topic list: one arrow row per title, tagged "help-topic-i", whose runnable is given
            // index i.
            if (topicIndex < 0) {
                LinearLayout container = createSectionLayout();
                for (int i = 0; i < 5; i++) {
                    addRow(container, topicTitles[i], TagKeys.concat("help-topic-", i), new HelpTopicRunnable(this, i, 0));
                }
            } else {
                // Single topic: title, body, then a right-aligned row of three buttons: back to
                // the list, the topic's own action, and log export.
                TextView title = createTextView(topicTitles[topicIndex], 17.28F, 25.92F);
                QuickControlsPanel.applyTypeface(title, 500);
                addSpaced(title, 0.0F, 10.24F);
                addParagraph(topicBodies[topicIndex], false);
                LinearLayout actions = activity.createRow();
                // 8388613 is Gravity.END, and turning off clipping lets a button's focus effect
                // draw past the row's bounds.
                actions.setGravity(8388613);
                actions.setClipChildren(false);
                actions.setClipToPadding(false);
                addSpaced(actions, 24.0F, 0.0F);
                // The row height is set after addSpaced because only then does the row have layout
                // params; dp(46.08) makes it fixed.
                actions.getLayoutParams().height = dp(32.0F * 1.44F);
                addActionButton(actions, new HelpAction(this, 0), "返回常见问题", "help-topic-back", false);
                addActionButton(actions, new HelpAction(this, 1), topicActions[topicIndex], "help-topic-action", true);
                addActionButton(actions, new HelpAction(this, 2), "导出诊断", "help-topic-logs", false);
            }
        } else if (section.equals("community")) {
            // The community section restyles the shared sheet itself, with a dark background,
            // custom padding and a restyled title and close button. This is why resetContent and a
            // new render are needed before other sections look normal again.
            sheet.background.dark = true;
            sheet.background.gradient = null;
            sheet.background.invalidateSelf();
            sheet.root.setTag("community-dialog");
            sheet.root.setPadding(activity.toPixels(34.5F), activity.toPixels(26.0F),
                    activity.toPixels(26.0F), activity.toPixels(34.5F));
            LinearLayout titleRow = (LinearLayout) sheet.titleView.getParent();
            titleRow.setGravity(16);
            titleRow.getLayoutParams().height = activity.toPixels(32.0F);
            sheet.titleView.getLayoutParams().height = activity.toPixels(32.0F);
            sheet.titleView.setTextColor(-15724268);
            sheet.titleView.setTextSize(0, activity.uiScale * 23.5F);
            sheet.titleView.setTranslationY(-activity.toPixels(3.5F));
            QuickControlsPanel.applyTypeface(sheet.titleView, 500);
            // Child 1 of the root is treated as a spacer under the title row; its height is fixed
            // to toPixels(20).
            sheet.root.getChildAt(1).getLayoutParams().height = activity.toPixels(20.0F);
            closeButton.getLayoutParams().width = activity.toPixels(62.0F);
            closeButton.getLayoutParams().height = activity.toPixels(28.0F);
            closeButton.setTextSize(0, activity.uiScale * 14.0F);
            closeButton.setTextColor(-15329511);
            // All four focus directions point at the button itself, so D-pad moves cannot leave
            // the close button in this section.
            closeButton.setNextFocusUpId(closeButton.getId());
            closeButton.setNextFocusDownId(closeButton.getId());
            closeButton.setNextFocusLeftId(closeButton.getId());
            closeButton.setNextFocusRightId(closeButton.getId());
            RoundedGradientDrawable normal = activity.createGradientBackground(999.0F, -394756, -394756, -2142679980);
            RoundedGradientDrawable focus = activity.createGradientBackground(999.0F, -131586, -131586, -15263717);
            focus.setStroke(activity.toPixels(1.5F), -15263717);
            StateListDrawable closeBg = new StateListDrawable();
            // StateListDrawable uses the first state that matches, so the focused state is added
            // before the empty catch-all set.
            closeBg.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_window_focused}, focus);
            closeBg.addState(new int[0], normal);
            closeButton.setBackgroundDrawable(closeBg);
            ((LinearLayout.LayoutParams) sheet.scrollView.getLayoutParams()).setMargins(0, 0, 0, 0);
            sheet.scrollView.setPadding(0, 0, 0, 0);

            LinearLayout row = activity.createRow();
            row.setGravity(16);
            row.setTag("community-content");
            sheet.contentLayout.addView(row, new LinearLayout.LayoutParams(-1, activity.toPixels(234.0F)));

            OverlayFrameLayout qrFrame = new OverlayFrameLayout(activity);
            qrFrame.setTag("community-qr-paper");
            qrFrame.setBackgroundDrawable(activity.createGradientBackground(12.0F, -460548, -460548, 0));
            row.addView(qrFrame, new LinearLayout.LayoutParams(activity.toPixels(234.0F), activity.toPixels(234.0F)));
            ImageView qrView = new ImageView(activity);
            qrView.setTag("community-qr");
            qrView.setContentDescription("QQ 交流群二维码");
            qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qrView.setPadding(activity.toPixels(9.0F), activity.toPixels(9.0F),
                    activity.toPixels(9.0F), activity.toPixels(9.0F));
            qrFrame.addView(qrView, new FrameLayout.LayoutParams(-1, -1));
            // Decodes the bundled image. A null decode is turned into an IOException so a missing
            // file and an unreadable one both show the same fallback label in the frame.
            try (InputStream stream = activity.getAssets().open("phone-settings/assets/qq-group.webp")) {
                qrBitmap = BitmapFactory.decodeStream(stream);
                if (qrBitmap == null) {
                    throw new IOException();
                }
                qrView.setImageBitmap(qrBitmap);
            } catch (IOException e) {
                TextView error = createLabel("二维码暂不可用", 16.0F, 28.0F, 400, "community-qr-error");
                error.setGravity(17);
                qrFrame.addView(error, new FrameLayout.LayoutParams(-1, -1));
            }

            LinearLayout info = activity.createColumn();
            info.setTag("community-info");
            // A small upward shift aligns the text column with the image; the zero-width, weight-1
            // params make it take the space left of the image.
            info.setTranslationY(-activity.toPixels(5.0F));
            LinearLayout.LayoutParams infoParams =
                    new LinearLayout.LayoutParams(0, -2, 1.0F);
            infoParams.leftMargin = activity.toPixels(31.0F);
            row.addView(info, infoParams);
            info.addView(createLabel("提反馈、提建议", 26.0F, 32.0F, 500, "community-title"),
                    new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
            hintParams.topMargin = activity.toPixels(6.5F);
            info.addView(createLabel("用手机 QQ 扫码加入", 16.5F, 22.0F, 400,
                    "community-hint"), hintParams);
            LinearLayout.LayoutParams numberLabelParams = new LinearLayout.LayoutParams(-1, -2);
            numberLabelParams.topMargin = activity.toPixels(20.0F);
            info.addView(createLabel("QQ群号", 16.5F, 22.0F, 400,
                    "community-number-label"), numberLabelParams);
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(-1, -2);
            numberParams.topMargin = activity.toPixels(5.0F);
            info.addView(createLabel("1234567890", 34.0F, 41.0F, 600,
                    "community-number"), numberParams);
            LinearLayout.LayoutParams alternateParams = new LinearLayout.LayoutParams(-1, -2);
            alternateParams.topMargin = activity.toPixels(10.0F);
            info.addView(createLabel("暗号：Quiet是最好的", 16.0F, 22.0F, 400,
                    "community-alternate"), alternateParams);
        } else if (section.equals("about")) {
            // About header: logo beside a column with the name and a version line, then a panel
            // with two rows leading to the device and opensource sections.
            LinearLayout header = activity.createRow();
            header.setGravity(16);
            ImageView logo = new ImageView(activity);
            logo.setImageResource(R.drawable.ic_settings_placeholder);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the logo.
            logo.setImportantForAccessibility(2);
            header.addView(logo, new LinearLayout.LayoutParams(dp(96.0F * 0.75F), dp(96.0F * 0.75F)));
            LinearLayout info = activity.createColumn();
            TextView name = createTextView("Quiet TV", 22.0F, 33.0F);
            name.setTextColor(-1);
            QuickControlsPanel.applyTypeface(name, 500);
            info.addView(name);
            TextView version = createTextView("2.0.6  " + UpdateDialog.channelName("test") +
                    "  构建 10103", 14.464F, 23.8656F);
            LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(-1, -2);
            versionParams.topMargin = dp(10.0F);
            info.addView(version, versionParams);
            LinearLayout.LayoutParams infoParams =
                    new LinearLayout.LayoutParams(0, -2, 1.0F);
            infoParams.leftMargin = dp(24.0F);
            header.addView(info, infoParams);
            addSpaced(header, 24.0F, 32.0F);
            LinearLayout actions = createSectionLayout();
            addRow(actions, "设备信息", "help-device", new HelpAction(this, 8));
            addRow(actions, "开源信息", "help-opensource", new HelpAction(this, 9));
        } else if (section.equals("device")) {
            // Each Build field goes through StatusReporter, with a fallback text used when the
            // system gives no value.
            String model = StatusReporter.textOrDefault(Build.MODEL, "系统未提供型号");
            String brandText = StatusReporter.cleanText(Build.BRAND);
            String firmwareBrand = brandText.isEmpty() ?
                    StatusReporter.textOrDefault(Build.MANUFACTURER, "系统未提供") :
                    "品牌  ".concat(brandText);
            String androidVersion = StatusReporter.textOrDefault(
                    Build.VERSION.RELEASE, "系统未提供");
            String androidInfo = "Android " + androidVersion + "  API " + Build.VERSION.SDK_INT;
            if (Build.VERSION.SDK_INT >= 31) {
                BlurUtil.getSocDescription();
            }
            // The set drops duplicate and empty ABI names but keeps the order in which they were
            // first seen; they are then joined with two spaces.
            LinkedHashSet<String> values = new LinkedHashSet<>();
            if (Build.SUPPORTED_ABIS != null) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    String cleanAbi = StatusReporter.cleanText(abi);
                    if (!cleanAbi.isEmpty()) {
                        values.add(cleanAbi);
                    }
                }
            }
            StringBuilder abiBuilder = new StringBuilder();
            for (String abi : values) {
                if (abiBuilder.length() > 0) {
                    abiBuilder.append("  ");
                }
                abiBuilder.append(abi);
            }
            // With no usable ABI, the fallback text is used instead of an empty row.
            String abis = abiBuilder.length() == 0 ? "系统未提供" : abiBuilder.toString();
            String firmware = StatusReporter.textOrDefault(Build.DISPLAY, "系统未提供固件版本");
            if (Build.VERSION.SDK_INT >= 24) {
                DeviceUtils.getAppFlags(activity);
            }
            "com.coocaa.quiettv".equals(activity.getPackageName());

            LinearLayout container = createSectionLayout();
            container.setPadding(dp(16.0F), dp(8.0F), dp(16.0F), dp(8.0F));
            addInfoRow(container, "电视型号", model);
            addInfoRow(container, "安卓版本", androidInfo);
            addInfoRow(container, "系统架构", abis);
            // The memory and storage rows start with a placeholder; their value views are kept in
            // fields so the background read can fill them. resetContent nulls the fields.
            memoryView = addInfoRow(container, "运行内存", "读取中…");
            storageView = addInfoRow(container, "存储空间", "读取中…");
            // The display row's label and value both come from the pair, so its label is not fixed
            // here.
            StringPair resolution = StatusReporter.readDisplay(
                    activity.getWindowManager().getDefaultDisplay());
            addInfoRow(container, resolution.first, resolution.second);
            addInfoRow(container, "固件版本", firmware);

            // Bumps generation past the value set by resetContent and passes it to the background
            // task, so a later rebuild makes this value stale.
            int currentGeneration = ++generation;
            executor.execute(new HelpTopicRunnable(this, currentGeneration, 1));
        } else if (section.equals("opensource")) {
            LinearLayout links = createSectionLayout();
            addRow(links, "项目主页", "help-project", new HelpAction(this, 3));
            addRow(links, "许可证与致谢", "help-license", new HelpAction(this, 4));
            addParagraph("github.com/example-dev/quiet-tv", true);
            try {
                // The QR is encoded at no less than 384 px so it stays sharp when scaled down into
                // the dp(224) view.
                int qrSize = Math.max(384, dp(224.0F));
                BitMatrix matrix = new QRCodeWriter().encode("https://github.com/example-dev/quiet-tv", BarcodeFormat.QR_CODE,
                        qrSize, qrSize, Collections.singletonMap(EncodeHintType.MARGIN, 2));
                // Row-major fill: the pixel at (x, y) is at y * qrSize + x. Set modules become
                // black (-16777216) and the rest white (-1); at qrSize 384 the array holds 147456
                // ints.
                int[] pixels = new int[qrSize * qrSize];
                for (int y = 0; y < qrSize; y++) {
                    for (int x = 0; x < qrSize; x++) {
                        pixels[y * qrSize + x] = matrix.get(x, y) ? -16777216 : -1;
                    }
                }
                qrBitmap = Bitmap.createBitmap(pixels, qrSize, qrSize, Bitmap.Config.ARGB_8888);
                RoundedImageView qrView = new RoundedImageView(activity, activity.uiScale);
                qrView.setImageBitmap(qrBitmap);
                qrView.setContentDescription("项目主页二维码");
                qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                addSpaced(qrView, 0.0F, 0.0F);
                // Width and height are set after addSpaced so the square replaces the full-width
                // default layout.
                qrView.getLayoutParams().width = qrView.getLayoutParams().height = dp(224.0F);
            } catch (WriterException error) {
                addParagraph("二维码暂不可用", true);
            }
        } else if (section.equals("license")) {
            // The license page loads only the bundled HTML with scripts, storage, file and content
            // access and network loads turned off. NavigationBlockingWebViewClient is set as its
            // client.
            webView = new WebView(activity);
            setupFocusable(webView, "help-license-document");
            webView.setBackgroundColor(-16777216);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(false);
            settings.setTextZoom(240);
            settings.setDomStorageEnabled(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setBlockNetworkLoads(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setWebViewClient(new NavigationBlockingWebViewClient());
            addSpaced(webView, 0.0F, 0.0F);
            webView.getLayoutParams().height = dp(300.0F);
            try (InputStream input = activity.getAssets().open("about/license.html");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                // Copies the asset in 8 KB chunks until read returns -1, then decodes the bytes as
                // UTF-8.
                for (int bytes; (bytes = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, bytes);
                }
                // Adds a style that hides h1 and link elements that are direct children of body.
                // It only works if the document has a </head> tag; otherwise the HTML is loaded
                // unchanged.
                String html = output.toString("UTF-8")
                        .replace("</head>", "<style>body>a,body>h1{display:none}</style></head>");
                webView.loadDataWithBaseURL("https://quiet-tv.invalid/about/", html,
                        "text/html", "UTF-8", null);
            } catch (IOException e) {
                // Only a failure to read the asset is shown; the half-built WebView stays in the
                // layout above the message.
                errorMessage = "许可证暂不可用";
            }
        } else if (section.equals("logs")) {
            contentLoader.attachPanel(sheet, false);
        } else if (section.equals("guard")) {
            // Gives the guard helper the sheet, the close button and a dismiss action so it can
            // draw its own screen. savedState is applied once and then cleared so a later render
            // starts fresh.
            guard.sheet = sheet;
            guard.dismissAction = new HelpAction(this, 5);
            guard.closeButton = (Button) sheet.root.findViewWithTag("sheet-close");
            guard.screen = topicIndex == 4 ? "computer" : "home";
            guard.warningMessage = "";
            guard.infoMessage = "";
            if (savedState != null) {
                guard.restoreState(savedState);
            }
            guard.render();
            guard.resume();
            savedState = null;
        } else if (section.equals("update")) {
            // Connects the update dialog to the shared sheet and then picks one screen from saved
            // mode and manager state. Install or pending activity wins first, then guide, cancel
            // and retry; then the permission screens; then stored results; and finally live
            // download, ready or checking status.
            HelpAction closeAction = new HelpAction(this, 6);
            Bundle state = savedState;
            UpdateManager manager = updater.installer;
            updater.builder = sheet;
            updater.dialog = sheet.dialog;
            updater.onClose = closeAction;
            updater.active = true;
            updater.runCallbackOnClose = true;
            updater.finished = false;
            // A missing saved state counts as "not checked" and "not returning from permission",
            // and its mode is empty.
            updater.lastChecked = state != null && state.getBoolean("checked");
            updater.permissionPending = state != null && state.getBoolean("permissionReturning");
            String mode = state == null ? "" : state.getString("mode", "");
            updater.updateInfo = manager.availableUpdate;
            if (!manager.installing && !manager.uiDirty && !mode.equals("install")
                    && !mode.equals("file_wait") && !mode.equals("pending")) {
                if (mode.equals("guide")) {
                    updater.showGuide();
                    // state is non-null here because a non-empty mode can only come from a saved
                    // Bundle.
                    updater.previousState = state.getString("guideOrigin", "");
                } else if (mode.equals("cancel") && manager.downloading) {
                    updater.showCancelConfirm();
                } else if (mode.equals("file_retry")) {
                    updater.showRetry();
                } else if (!updater.permissionPending && !mode.equals("permission")) {
                    if (mode.equals("permissionMissing")) {
                        String failure = state.getString("permissionFailure", "MISSING");
                        if (failure == null) {
                            throw new NullPointerException("Name is null");
                        }
                        // Codes follow the order of UpdateInstaller.LaunchResult, starting at 1
                        int result;
                        if (failure.equals("DISPATCHED")) {
                            result = 1;
                        } else if (failure.equals("MISSING")) {
                            result = 2;
                        } else if (failure.equals("BLOCKED")) {
                            result = 3;
                        } else {
                            if (!failure.equals("FAILED")) {
                                throw new IllegalArgumentException("No enum constant home.quiet.tv.UpdateInstaller.LaunchResult."
                                        .concat(failure));
                            }
                            result = 4;
                        }
                        updater.showPermissionMissing(result);
                    } else if (mode.equals("incompatible") && !manager.manifestError.isEmpty()) {
                        updater.showIncompatible();
                    } else if (mode.equals("current")) {
                        updater.showCurrent();
                    } else if (mode.equals("error")) {
                        // With a status message already present, the screen is just refreshed in
                        // the checking state; without one, a new check is started with no action
                        // buttons.
                        if (!manager.statusMessage.isEmpty()) {
                            updater.state = "checking"; updater.refresh();
                        } else {
                            updater.showState("checking", "正在检查更新");
                            updater.addActionRow(null);
                            updater.startCheck();
                        }
                    } else if (!manager.downloading && !manager.verifying) {
                        if (manager.readyToInstall) {
                            updater.showReady();
                        } else if (manager.checking) {
                            updater.showState("checking", "正在检查更新");
                            updater.addActionRow(updater.addButton("取消", new UpdateAction(updater, 24)));
                        } else if (mode.equals("notes") && updater.updateInfo != null) {
                            updater.showNotes();
                        } else if (updater.updateInfo != null) {
                            updater.showDetails();
                        } else {
                            updater.showCurrent();
                        }
                    } else {
                        updater.showDownloading();
                    }
                } else {
                    updater.showPermissionPrompt(false);
                }
            } else {
                updater.showInstallResult();
            }
            // Saved state is used only for the first render after a restore, so navigating within
            // the update section does not reapply it.
            savedState = null;
        }

        // The error line is added after any section content, so it shows at the bottom of the
        // page.
        if (!errorMessage.isEmpty()) {
            TextView error = createTextView(errorMessage, 15.36F, 23.04F);
            error.setTextColor(-1);
            addSpaced(error, 16.0F, 0.0F);
        }

        // Restores the value saved at entry before the focus request is posted, in case a branch
        // changed it.
        returnSection = previousReturnSection;
        if (!section.equals("update") && !section.equals("guard") && isSheetOpen()) {
            String target = returnSection;
            sheet.contentLayout.post(new DispatchRunnable(this, target, 0));
        }
    }

    /**
     * Arrow row with no icon or value text that runs action on click, given a focus tag and a
     * fixed dp(59.629) height.
     */
    public final void addRow(LinearLayout container, String label, String focusTag, Runnable action) {
        SettingsRow row = new SettingsRow(activity, label, "");
        row.hideIcon();
        row.setValueText("");
        row.setArrowIcon("arrow");
        row.setTextSizes(13.92F, 11.52F);
        setupFocusable(row, focusTag);
        row.setOnClickListener(new ClickAction2(action, 6));
        container.addView(row, new LinearLayout.LayoutParams(-1, dp(59.629F)));
    }

    /**
     * Entry point for opening the sheet; it does nothing if the sheet is already open. Every piece
     * of navigation state is reset so the sheet starts at initialSection. Opening "about" focuses
     * the device row first.
     */
    public final void open2(String initialSection) {
        if (isSheetOpen()) {
            return;
        }
        section = initialSection;
        rootSection = initialSection;
        errorMessage = "";
        pendingSection = "";
        returnSection = initialSection.equals("about") ? "help-device" : "";
        topicIndex = -1;
        savedState = null;
        firstOpen = true;
        show();
    }

    /**
     * Body text style shared by most sections: text size and line height are scaled by uiScale, in
     * one fixed colour.
     */
    public final TextView createTextView(String text, float textSizeDp, float lineHeightDp) {
        TextView view = activity.createTextView(text, 12);
        QuickControlsPanel.applyBaseTextStyle(view, textSizeDp, lineHeightDp,
                activity.uiScale, -1275068417);
        return view;
    }

    /**
     * Two-column row with the label at the left and the value right-aligned, filling the remaining
     * width after a dp(16) gap. The value view is returned so callers can update it later.
     */
    public final TextView addInfoRow(LinearLayout container, String label, String value) {
        LinearLayout row = activity.createRow();
        row.setGravity(16);
        row.setPadding(0, dp(8.0F), 0, dp(8.0F));
        TextView labelView = createTextView(label, 18.688F, 28.032F);
        TextView valueView = createTextView(value, 18.688F, 28.032F);
        valueView.setGravity(8388613);
        row.addView(labelView, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams valueParams =
                new LinearLayout.LayoutParams(0, -2, 1.0F);
        valueParams.leftMargin = dp(16.0F);
        row.addView(valueView, valueParams);
        container.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return valueView;
    }
}
