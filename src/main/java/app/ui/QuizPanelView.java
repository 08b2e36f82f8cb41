/*
 * Builds the child-mode quiz screens, laying everything out in code on a 1280-px-wide design grid
 * that is scaled to the real display width. Each screen method (showQuestionState, showLoadError,
 * showParentPrompt) first calls resetWithTitle, which removes all children, clears per-screen
 * state and rebuilds a fixed frame: backdrop, header, content container, hint line and a hidden
 * retry bar. The screen then fills that container. The create* helpers produce scaled labels,
 * layouts and buttons, and every button or answer row is made focusable and recorded in focusViews
 * for arrow-key use. User actions go back to the host activity as ChildQuizTask codes, and initial
 * focus is posted so it is applied after the views are added.
 */
package app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.action.DispatchTask;

import home.quiet.tv.ChildQuizActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuizPanelView extends FrameLayout {
	/**
	 * Used as the Context for every view, for resources and for the input field; host is only the
	 * target handed to ChildQuizTask actions.
	 */
	public final ChildQuizActivity activity;
	public final ChildQuizActivity host;
	/**
	 * Design-to-screen factor: widthPixels / 1280. A 1920-px-wide display gives 1.5, so toPx(24)
	 * returns 36.
	 */
	public final float scale;
	public final Typeface typeface;
	/**
	 * Every view passed to registerFocusable since the last resetWithTitle; cleared whenever a new
	 * screen is built.
	 */
	public final ArrayList<View> focusViews = new ArrayList<>();
	public FrameLayout container;
	public LinearLayout retryBar;
	public LineHeightTextView messageView;
	public LineHeightTextView hintText;
	public SilentButton confirmButton;
	/**
	 * Read by createButton when each button is built, so it must be set before that screen's
	 * buttons are created. Buttons made earlier keep the colours they were built with.
	 */
	public boolean parentMode;
	public boolean questionShown;
	/**
	 * -1 means no answer chosen; reset to -1 on every screen rebuild.
	 */
	public int selectedIndex = -1;
	
	public QuizPanelView(ChildQuizActivity activity, ChildQuizActivity host) {
		super(activity);
		this.activity = activity;
		this.host = host;
		// Width alone drives the scale, so vertical sizes assume a similar aspect ratio to the
		// 1280-wide design.
		scale = activity.getResources().getDisplayMetrics().widthPixels / 1280F;
		// On API 26+ the bundled font file is loaded, so createLabel can also set its 'wght'
		// variation axis; older devices fall back to the system sans-serif.
		typeface = Build.VERSION.SDK_INT >= 26
			? Typeface.createFromAsset(activity.getAssets(), "fonts/outfit.ttf")
		: Typeface.create("sans-serif", Typeface.NORMAL);
		setClipChildren(false);
	}

	/**
	 * Adds child full-width to a vertical LinearLayout with top and bottom margins given in design
	 * units and converted through toPx.
	 */
	public final void addRow(LinearLayout parent, View child, float topDp, float bottomDp) {
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		layout.topMargin = toPx(topDp);
		layout.bottomMargin = toPx(bottomDp);
		parent.addView(child, layout);
	}

	/**
	 * Rebuilds the shared frame in a fixed child order: 0 backdrop rail, 1 header, 2 container, 3
	 * hint, 4 retry bar. showParentPrompt looks up children 0 and 1 by index, so inserting a view
	 * before them would break it. The state flags are reset here, so callers set parentMode only
	 * after calling this.
	 */
	public final void resetWithTitle(String title) {
		removeAllViews();
		focusViews.clear();
		selectedIndex = -1;
		parentMode = false;
		questionShown = false;
		setBackgroundColor(0xFFFFFFFF);
		View rail = new View(activity);
		rail.setBackgroundColor(0xFFFFFBF2);
		// The full-size tinted rail is child 0; parent mode hides it to expose the black
		// background.
		addView(rail, new LayoutParams(MATCH_PARENT, MATCH_PARENT));		LinearLayout header = createHorizontalLayout();
		ImageView shield = new ImageView(activity);
		shield.setImageDrawable(new VectorIcon("shield-check"));		shield.setColorFilter(0x99000000);
		shield.setAlpha(1f);
		// A weight-1 label fills the space between the icon and the right-aligned title, which is
		// fixed at 500 design units and ellipsized at the end.
		header.addView(shield, new LinearLayout.LayoutParams(toPx(24), toPx(24)));		LineHeightTextView label = createLabel("儿童模式", 13.44f, 20.16f, 0x99000000, 500);
		LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
		labelLayout.leftMargin = toPx(9.6f);
		header.addView(label, labelLayout);		TextView module = createLabel(title, 13.44f, 20.16f, 0x99000000, 400);
		module.setSingleLine();
		module.setEllipsize(android.text.TextUtils.TruncateAt.END);
		header.addView(module, new LinearLayout.LayoutParams(toPx(500), WRAP_CONTENT));
		module.setGravity(Gravity.END);
		LayoutParams headerLayout = new LayoutParams(toPx(1164.8f), toPx(38.4f));
		headerLayout.leftMargin = toPx(57.6f);		headerLayout.topMargin = toPx(32);
		// All screen content goes into this container, inset from the header at the top and from
		// the hint line at the bottom.
		addView(header, headerLayout);		container = new FrameLayout(activity);
		container.setClipChildren(false);
		LayoutParams panelLayout = new LayoutParams(MATCH_PARENT, MATCH_PARENT);
		panelLayout.setMargins(toPx(57.6f), toPx(84.48f), toPx(57.6f), toPx(59.8f));
		addView(container, panelLayout);		hintText = createLabel("方向键移动  确定选择  返回结束观看", 10.88f, 16.32f, 0x99000000, 400);
		hintText.setGravity(Gravity.CENTER);
		LayoutParams hintLayout = new LayoutParams(MATCH_PARENT, toPx(24), Gravity.BOTTOM);
		hintLayout.bottomMargin = toPx(19.2f);
		addView(hintText, hintLayout);
		messageView = createLabel("", 15.36f, 23.04f, 0xE6000000, 400);
		messageView.setGravity(Gravity.CENTER);
		// The retry bar starts hidden; its button sends the same task code 3 as the load-error
		// retry button. It is created while parentMode is still false, so it always gets
		// light-mode colours.
		retryBar = createHorizontalLayout();	retryBar.setGravity(Gravity.CENTER);
		retryBar.setVisibility(GONE);
		retryBar.setBackgroundDrawable(createRoundedBackground(12, Color.WHITE, 0x1F000000));
		retryBar.setPadding(toPx(12), toPx(8), toPx(12), toPx(8));
		retryBar.addView(messageView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		retryBar.addView(createButton(new ChildQuizTask(host, 3), "重试保存", false));
		LayoutParams retryLayout = new LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
		retryLayout.setMargins(toPx(80), 0, toPx(80), toPx(48));
		addView(retryBar, retryLayout);	}

	/**
	 * The first colour entry matches the disabled state (negated state_enabled) and the second
	 * matches everything else, so order matters. Example: in light mode a primary button shows
	 * white text when enabled and 45% black text when disabled. Primary buttons get a 140.8-unit
	 * minimum width; others size to their text.
	 */
	public final SilentButton createButton(Runnable action, String text, boolean primary) {
		SilentButton button = new SilentButton(activity);
		button.setText(text);
		button.setAllCaps(false);
		button.setIncludeFontPadding(false);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13.44f * scale);
		button.setTypeface(typeface);
		button.setTextColor(new ColorStateList(
			new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
			new int[]{parentMode ? 0x73FFFFFF : 0x73000000, parentMode ? primary ? 0xE6000000 : 0xFFFFFFFF : primary ? 0xFFFFFFFF : 0xE6000000}
		));
		button.setPadding(toPx(16), toPx(10.24f), toPx(16), toPx(10.24f));
		button.setMinWidth(primary ? toPx(140.80f) : 0);
		button.setMinimumWidth(primary ? toPx(140.80f) : 0);
		button.setMinHeight(toPx(41.28f));
		button.setMinimumHeight(toPx(41.28f));
		// Clears the elevation animator so only the IndicatorDrawable background shows the
		// button's state.
		button.setStateListAnimator(null);
		button.setBackgroundDrawable(new IndicatorDrawable(
			this,
			button,
			parentMode
			? primary ? 0xE6FFFFFF : 0x0DFFFFFF
			: primary ? 0xE6000000 : 0x90FFFFFF,
			parentMode ? 0x29FFFFFF : primary ? 0xE6000000 : 0x1F000000,
			25.6f,
			primary
		));
		// Registration puts the button in focusViews and adds the focus and touch listeners; the
		// click is then routed through ClickAction2 to the given action.
		registerFocusable(button);
		button.setOnClickListener(new ClickAction2(action, 4));
		return button;
	}

	/**
	 * Children are not clipped, so content such as focus backgrounds can draw outside a child's
	 * bounds.
	 */
	public final LinearLayout createVerticalLayout() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setClipChildren(false);		layout.setClipToPadding(false);
		return layout;
	}

	/**
	 * Posting defers the focus request until the view's message queue runs, after the views just
	 * added have been attached.
	 */
	public final void requestFocusLater(View target) {
		post(new FocusRequestTask(target, 0));	}

	/**
	 * A fresh generated id is assigned to each registered view. The touch listener is a
	 * ClickTouchListener bound to the same view.
	 */
	public final void registerFocusable(View target) {
		target.setFocusable(true);
		target.setFocusableInTouchMode(true);
		target.setId(View.generateViewId());
		focusViews.add(target);
		target.setOnFocusChangeListener(new FocusInvalidateListener());
		target.setOnTouchListener(new ClickTouchListener(target));
	}

	/**
	 * Rounds to the nearest pixel. With scale 1.5, 10.24 units gives 15.36, which rounds to 15.
	 */
	public final int toPx(float value) {
		return Math.round(value * scale);
	}

	/**
	 * With manual true, it shows skip, end and back actions. Otherwise it shows a 6-digit PIN
	 * entry with its own keypad, and message is only displayed in that branch. With special true,
	 * the PIN field, keypad and verify button are disabled, but the back button stays enabled.
	 */
	public final void showParentPrompt(String title, String message, boolean manual, boolean special) {
		resetWithTitle(title);
		// Set after resetWithTitle, which clears it, and before any createButton call, so every
		// button below gets the dark-theme colours.
		parentMode = true;
		hintText.setTextColor(0xB3FFFFFF);
		// Child 1 is the header built by resetWithTitle; its text and icon are recoloured white
		// for the black background.
		LinearLayout content = (LinearLayout) getChildAt(1);
		for (int index = 0; index < content.getChildCount(); index++) {
			View child = content.getChildAt(index);
			if (child instanceof TextView) ((TextView) child).setTextColor(Color.WHITE);
			else if (child instanceof ImageView) ((ImageView) child).setColorFilter(Color.WHITE);
		}		setBackgroundColor(0xFF000000);
		getChildAt(0).setVisibility(GONE);
		LinearLayout body = createVerticalLayout();
		body.setGravity(Gravity.CENTER);
		addRow(body, createLabel("家长处理", 14.08f, 21.12f, 0xB3FFFFFF, 400), 0, 8.96f);
		body.addView(createLabel(manual ? "选择本次操作" : "输入家长密码", 32, 48, 0xFFFFFFFF, 500));		SilentButton defaultButton;
		if (manual) {
			addRow(body, createLabel("本次授权不会修改儿童模式设置。", 14.72f, 25, 0xB3FFFFFF, 400), 12, 20);
		}
		else {
			// Digit entry comes from the on-screen keypad rather than the soft keyboard (turned
			// off below). Each key button is bound through DispatchTask to this field and its key
			// label.
			EditText input = activity.createInputField("", "输入 6 位数字");
			input.setContentDescription("本轮家长密码");
			input.setSaveEnabled(false);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			input.setTransformationMethod(new PinMaskTransformationMethod());
			// The length filter caps the field at six characters.
			input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
			input.setGravity(Gravity.CENTER);
			input.setTextColor(new ColorStateList(
				new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
				new int[]{0x73FFFFFF, 0xFFFFFFFF}
			));
			input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25.6f * scale);
			input.setPadding(toPx(12), 0, toPx(12), 0);
			input.setBackgroundDrawable(createRoundedBackground(9, 0x33000000, 0x4DFFFFFF));
			input.setEnabled(!special);
			registerFocusable(input);
			LinearLayout.LayoutParams inputLayout = new LinearLayout.LayoutParams(toPx(294.4f), toPx(47.36f));
			inputLayout.topMargin = toPx(15.36f);
			body.addView(input, inputLayout);
			input.setShowSoftInputOnFocus(false);
			LinearLayout keypad = createVerticalLayout();
			// Keys are read in row-major order at row * 3 + column; for example, row 3, column 2
			// gives index 11, the confirm key. The four rows of three cover all twelve labels.
			String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "确定"};
			for (int row = 0; row < 4; row++) {
				LinearLayout line = createHorizontalLayout();
				for (int column = 0; column < 3; column++) {
					String key = keys[row * 3 + column];
					SilentButton button = createButton(new DispatchTask(this, input, key, 11), key, false);
					button.setEnabled(!special);
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.64f * scale);
					button.setPadding(0, 0, 0, 0);
					LinearLayout.LayoutParams keyLayout = new LinearLayout.LayoutParams(toPx(94.72f), toPx(33.28f));
					if (column > 0) keyLayout.leftMargin = toPx(5.12f);
					line.addView(button, keyLayout);
				}
				LinearLayout.LayoutParams lineLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
				if (row > 0) lineLayout.topMargin = toPx(5.12f);
				keypad.addView(line, lineLayout);
			}
			// The status message shows under the keypad only when it is non-empty.
			addRow(body, keypad, 11.52f, 0);			if (!message.isEmpty()) addRow(body, createLabel(message, 14.72f, 25, 0xFFFFFFFF, 400), 6.4f, 0);
			LinearLayout actions = createHorizontalLayout();
			actions.setGravity(Gravity.CENTER);
			actions.addView(createButton(new ChildQuizTask(host, 4), "返回", false));
			// The verify button is bound through TaskDispatcher to the same input field; focus
			// starts on the field itself.
			defaultButton = createButton(new TaskDispatcher(this, input, 3), "验证密码", true);
			defaultButton.setEnabled(!special);
			LinearLayout.LayoutParams okLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			okLayout.leftMargin = toPx(12.8f);
			actions.addView(defaultButton, okLayout);
			addRow(body, actions, 12.8f, 0f);
			requestFocusLater(input);
		}		if (manual) {
			// The skip button is primary and takes the initial focus; the end and back buttons
			// follow it with a 12.8-unit gap.
			SilentButton skipButton = createButton(new ChildQuizTask(host, 5), "跳过本轮答题", true);
			LinearLayout actions = createHorizontalLayout();
			actions.setGravity(Gravity.CENTER);
			actions.addView(skipButton);
			for (Button option : new Button[]{createButton(new ChildQuizTask(host, 0), "结束观看", false), createButton(new ChildQuizTask(host, 4), "返回", false)}) {
				LinearLayout.LayoutParams optionLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
				optionLayout.leftMargin = toPx(12.8f);
				actions.addView(option, optionLayout);
			}			body.addView(actions);
			addRow(body, createLabel("家长跳过会单独记录，不计为答题通过。", 14.72f, 25, 0xB3FFFFFF, 400), 16f, 0f);
			requestFocusLater(skipButton);
		}		container.addView(body, new LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
	}

	/**
	 * A single error card with end and retry actions. Retry uses task code 3 and takes the initial
	 * focus, so pressing confirm straight away retries.
	 */
	public final void showLoadError(String title, String message) {
		resetWithTitle(title);
		LinearLayout body = createVerticalLayout();
		body.setGravity(Gravity.CENTER);
		addRow(body, createLabel("请家长帮忙", 35.84f, 53.76f, 0xE6000000, 600), 0f, 18f);
		addRow(body, createLabel(message, 17.28f, 29.38f, 0x99000000, 400), 0f, 20f);
		LinearLayout actions = createHorizontalLayout();
		actions.setGravity(Gravity.CENTER);
		actions.addView(createButton(new ChildQuizTask(host, 0), "结束观看", false));
		SilentButton retryButton = createButton(new ChildQuizTask(host, 3), "重试读取", true);
		LinearLayout.LayoutParams retryLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		retryLayout.leftMargin = toPx(12);
		actions.addView(retryButton, retryLayout);
		body.addView(actions);
		container.addView(body, new LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
		requestFocusLater(retryButton);
	}

	/**
	 * A null session falls back to showLoadError. Status "question" builds the answer screen. Any
	 * other status shows a result report, where "limit" and the passed flag pick the wording and
	 * actions.
	 */
	public final void showQuestionState(QuizSettingsStore store, String title) throws IOException, JSONException {
		resetWithTitle(title);
		JSONObject session = store.getSession();
		if (session == null) {
			showLoadError(title, "待答题目已变化，请返回桌面");
			return;
		}
		String status = session.getString("status");
		if ("question".equals(status)) {
			// Marks that the current screen is the answer screen; resetWithTitle clears it again.
			questionShown = true;
			QuestionParser question = store.getSessionQuestion();
			LinearLayout imagePanel = createVerticalLayout();
			imagePanel.setGravity(Gravity.CENTER_HORIZONTAL);
			QuestionParser image = store.getSessionQuestion();
			ImageView artwork = new ImageView(activity);
			// The artwork is picked from the question's subject; unless animations are disabled,
			// it fades in while sliding up 6.4 units over 250 ms.
			artwork.setImageDrawable(new ArtworkDrawable(activity, image.subject));
			artwork.setScaleType(ScaleType.FIT_CENTER);
			imagePanel.addView(artwork, new LinearLayout.LayoutParams(toPx(385), toPx(330)));
			if (!QuietTvUtils.animationsDisabled()) {
				artwork.setAlpha(0f);
				artwork.setTranslationY(toPx(6.4f));
				artwork.animate().alpha(1f).translationY(0f).setDuration(250).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
			}			LinearLayout imageActions = createHorizontalLayout();
			imageActions.setGravity(Gravity.CENTER);
			imageActions.addView(createButton(new ChildQuizTask(host, 0), "结束观看", false));
			SilentButton parentButton = createButton(new ChildQuizTask(host, 6), "家长处理", false);
			LinearLayout.LayoutParams parentLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			parentLayout.leftMargin = toPx(10);
			imageActions.addView(parentButton, parentLayout);
			addRow(imagePanel, imageActions, 12f, 0f);
			FrameLayout.LayoutParams imageLayout = new FrameLayout.LayoutParams(toPx(385), WRAP_CONTENT, Gravity.CENTER_VERTICAL);
			container.addView(imagePanel, imageLayout);
			LinearLayout answerPanel = createVerticalLayout();
			answerPanel.setPadding(toPx(16), toPx(10), toPx(16), toPx(10));
			StringBuilder subject = new StringBuilder();
			subject.append(question.subject).append(question.grade.isEmpty() ? "" : "  " + question.grade);
			answerPanel.addView(createLabel(subject.toString(), 14.72f, 24f, 0x99000000, 500));
			addRow(answerPanel, createLabel("开动小脑筋", 29f, 40f, 0xE6000000, 600), 6f, 0f);
			// The prompt size steps down with length: over 70 characters gives 22/32, 26 to 70
			// gives 28/40, otherwise 36/50. For example, a 30-character prompt uses 28-unit text
			// on a 40-unit line.
			addRow(answerPanel, createLabel(question.prompt, question.prompt.length() > 70 ? 22f : question.prompt.length() > 25 ? 28f : 36f, question.prompt.length() > 70 ? 32f : question.prompt.length() > 25 ? 40f : 50f, 0xE6000000, 600), 14f, 18f);
			// There are always four rows, so question.choiceTexts must hold at least four entries.
			// The same array is passed to every row's listener and is fully filled before any
			// click can occur.
			View[] choices = new View[4];
			for (int index = 0; index < 4; index++) {
				LinearLayout choice = createHorizontalLayout();
				choice.setPadding(toPx(16), toPx(10), toPx(16), toPx(10));
				choice.setBackgroundDrawable(new IndicatorDrawable(this, choice, 0xCFFFFFFF, 0x26000000, 12f, false));
				registerFocusable(choice);
				choice.setClickable(true);
				// The row itself takes focus, and its two labels are blocked from stealing it. The
				// content description reads out the letter and the choice text.
				choice.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
				choice.setContentDescription("答案 " + "ABCD".charAt(index) + "  " + question.choiceTexts[index]);
				LineHeightTextView label = createLabel("" + "ABCD".charAt(index), 21f, 30f, 0xE6000000, 600);
				choice.addView(label, new LinearLayout.LayoutParams(toPx(34), WRAP_CONTENT));
				String text = question.choiceTexts[index];
				// Choices longer than 24 characters drop to 18/27 from 24/34.
				choice.addView(createLabel(text, text.length() > 24 ? 18f : 24f, question.choiceTexts[index].length() > 24 ? 27f : 34f, 0xE6000000, 500), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
				choices[index] = choice;
				choice.setOnClickListener(new SelectionClickListener2(this, index, choices, 1));
				addRow(answerPanel, choice, 0f, 9f);
			}			LinearLayout footer = createHorizontalLayout();
			footer.addView(createLabel("答对后继续观看", 13f, 22f, 0x99000000, 400), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
			confirmButton = createButton(new TaskDispatcher(this, question, 4), "确认答案", true);
			// Starts disabled; this class itself never re-enables it.
			confirmButton.setEnabled(false);
			footer.addView(confirmButton);
			addRow(answerPanel, footer, 14f, 0f);
			ScrollView scroller = new ScrollView(activity);
			scroller.setFillViewport(false);
			scroller.addView(answerPanel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			// The answer column is 750 units wide at the right and scrolls vertically when long
			// prompts or choices overflow the container height.
			FrameLayout.LayoutParams scrollerLayout = new FrameLayout.LayoutParams(toPx(750), MATCH_PARENT, Gravity.RIGHT);
			container.addView(scroller, scrollerLayout);
			requestFocusLater(choices[0]);
			return;
		}		boolean correct = session.optBoolean("passed");
		boolean limited = "limit".equals(status);
		QuestionParser question = store.getSessionQuestion();
		ImageView thumbnail = new ImageView(activity);
		thumbnail.setImageDrawable(new ArtworkDrawable(activity, question.subject));
		thumbnail.setScaleType(ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams thumbnailLayout = new FrameLayout.LayoutParams(toPx(400), toPx(380), Gravity.CENTER_VERTICAL);
		container.addView(thumbnail, thumbnailLayout);
		LinearLayout report = createVerticalLayout();
		// Three outcomes: passed; limit reached (parent needed); or a wrong answer that may be
		// retried. Each picks the matching heading and message.
		addRow(report, createLabel(correct ? "答对啦！" : limited ? "请家长帮忙" : "再想一想", 36f, 54f, 0xE6000000, 600), 0f, 20f);
		addRow(report, createLabel(correct ? "可以继续观看，观看总额度保持不变。" : limited ? "本轮尚未完成，请家长处理，或结束观看。" : "这次还没有答对，重新选择一个答案吧。", 17f, 30f, 0x99000000, 400), 0f, 20f);
		// The explanation appears only after a correct answer and only when it is non-empty.
		if (correct && !store.getSessionQuestion().explanation.isEmpty()) {
			addRow(report, createLabel(store.getSessionQuestion().explanation, 16f, 28f, 0x99000000, 400), 0f, 18f);
		}		LinearLayout reportActions = createHorizontalLayout();
		reportActions.addView(createButton(new ChildQuizTask(host, 0), "结束观看", false));
		String primaryText = correct ? "继续观看" : limited ? "家长处理" : "重新作答";
		// The primary task code follows the outcome: 1 to continue watching, 6 for parent
		// handling, 2 to answer again.
		SilentButton primaryButton = createButton(correct ? new ChildQuizTask(host, 1) : limited ? new ChildQuizTask(host, 6) : new ChildQuizTask(host, 2), primaryText, true);
		LinearLayout.LayoutParams primaryLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		primaryLayout.leftMargin = toPx(12);
		reportActions.addView(primaryButton, primaryLayout);
		addRow(report, reportActions, 16f, 0f);
		// The separate parent button is added only for a retryable wrong answer, because in the
		// limited case the primary button already opens parent handling.
		if (!correct && !limited) addRow(report, createButton(new ChildQuizTask(host, 6), "家长处理", false), 12f, 0f);
		FrameLayout.LayoutParams reportLayout = new FrameLayout.LayoutParams(toPx(650), WRAP_CONTENT, Gravity.CENTER | Gravity.RIGHT);
		container.addView(report, reportLayout);
		// On the report screen, confirmButton points at the primary outcome button instead of the
		// answer button.
		confirmButton = primaryButton;
		requestFocusLater(primaryButton);
	}

	/**
	 * Children are centred vertically and not clipped, matching createVerticalLayout.
	 */
	public final LinearLayout createHorizontalLayout() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setClipChildren(false);		layout.setClipToPadding(false);
		return layout;
	}

	/**
	 * A stroke is added only for a non-transparent colour, with a width of at least 1 px. At scale
	 * 0.4, toPx(1) rounds to 0, so the max keeps it at 1.
	 */
	public final RoundedGradientDrawable createRoundedBackground(float radiusDp, int color, int strokeColor) {
		RoundedGradientDrawable drawable = new RoundedGradientDrawable(scale);
		drawable.setColor(color);
		drawable.setCornerRadius(toPx(radiusDp));
		if (strokeColor != Color.TRANSPARENT) drawable.setStroke(Math.max(1, toPx(1)), strokeColor);
		return drawable;
	}

	/**
	 * Size, typeface and weight must be set before the font metrics are read below, because the
	 * line spacing is derived from them.
	 */
	public final LineHeightTextView createLabel(String text, float sizeDp, float lineDp, int color, int weight) {
		LineHeightTextView label = new LineHeightTextView(this, activity, lineDp);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setText(text);
		label.setIncludeFontPadding(false);
		label.setTextColor(color);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeDp * scale);
		// API 28+ gets the exact numeric weight; older versions round it to bold at 600 or above
		// and normal otherwise.
		label.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(typeface, weight, false) : Typeface.create(typeface, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
		if (Build.VERSION.SDK_INT >= 26) label.setFontVariationSettings("'wght' " + weight);
		FontMetrics metrics = label.getPaint().getFontMetrics();
		// Extra spacing pads each line up to lineDp scaled. For example, a 20.16 px target with 17
		// px between ascent and descent adds 3.16 px; when the glyphs are already taller, the
		// extra spacing is 0.
		label.setLineSpacing(Math.max(0f, lineDp * scale - (metrics.descent - metrics.ascent)), 1f);
		// The minimum height keeps even a single-line or empty label one full design line tall.
		label.setMinHeight(toPx(lineDp));
		return label;
	}
}
