/*
 * Shows short status messages for an activity as a pill-shaped bar with a blurred background; the
 * int type is 1 from showSuccess and 2 from showWarning. Each activity has one instance, cached in
 * a weak map. enqueue posts the message to the main looper with a new generation number. show
 * places the bar inside the newest showing dialog in queue, or else at the bottom of the decor
 * view, and scheduleHide posts hideTask. reset tears down the current bar before a new one is
 * built. A warning holds the bar for 1500 ms against a following type 1 or 4 message, which is
 * deferred rather than replacing it.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.DispatchTask;

import home.quiet.tv.HomeActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Toaster {
	/**
	 * Maps each activity to a weak reference to its Toaster, so the map itself keeps neither the
	 * activity nor the Toaster alive.
	 */
	public static final WeakHashMap instances = new WeakHashMap();
	/**
	 * Shared executor for the blurred backgrounds, with at most one thread; the thread exits after
	 * 5 seconds idle.
	 */
	public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue());
	public final Activity activity;
	/**
	 * Holds ViewBundle entries for dialogs. show scans it from the end to find an anchor.
	 */
	public final ArrayList queue = new ArrayList();
	public final float density;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final DeferredAction2 hideTask = new DeferredAction2(7, this);
	/**
	 * Incremented by enqueue and cancelAll; each posted show task carries the value it was created
	 * with.
	 */
	public int generation;
	public int type;
	/**
	 * Uptime in milliseconds until which a warning bar is held; 0 for all other types.
	 */
	public long deadline;
	public String message = "";
	public BlurredBackgroundDrawable background;
	public ViewBundle anchor;
	public LinearLayout container;
	public StatusIconView spinner;
	public TaskRunnable4 pendingShow;
	public WallpaperCommand overlayHost;
	public HomeCallbacks homeHost;
	public static void applyStatusIcon(TextView view, int type) {
		// Scale factor relative to a 960 px wide screen. For example, 1920 px gives 2.0, so the
		// icon is 32 px with 16 px padding.
		float density = view.getResources().getDisplayMetrics().widthPixels / 960.0f;
		// Type 1 gets a check icon, type 3 a loader, and any other type an exclamation icon.
		// Colours are chosen separately for types 1, 2, 3 and the rest.
		String alias = type == 1 ? "circle-check" : type == 3 ? "loader-circle" : "circle-exclamation-point";
		VectorIcon drawable = new VectorIcon(alias);
		drawable.setColor(type == 1 ? -13577896 : type == 2 ? -25953 : type == 3 ? -16087809 : -1275068417);
		int iconSize = Math.round(density * 16.0f);
		drawable.setBounds(0, 0, iconSize, iconSize);
		view.setCompoundDrawables(drawable, null, null, null);
		view.setCompoundDrawablePadding(Math.round(density * 8.0f));
	}
	public static void showWarning(Activity activity, String message) {
		forActivity(activity).enqueue(message, 2);
	}
	/**
	 * Returns the cached Toaster for the activity, or creates and caches a new one if there was
	 * none or the old one was collected.
	 */
	public static Toaster forActivity(Activity activity) {
		WeakHashMap map = instances;
		Toaster instance = null;
		WeakReference reference = (WeakReference) map.get(activity);
		if (reference != null) {
			instance = (Toaster) reference.get();
		}
		if (instance == null) {
			Toaster toaster = new Toaster(activity);
			map.put(activity, new WeakReference(toaster));
			instance = toaster;
		}
		return instance;
	}

	public static void showSuccess(Activity activity, String message) {
		forActivity(activity).enqueue(message, 1);
	}
	public Toaster(Activity activity) {
		this.activity = activity;
		this.density = activity.getResources().getDisplayMetrics().widthPixels / 960.0f;
		activity.getWindow().getDecorView().addOnAttachStateChangeListener(new AttachStateListener(0, this));
	}

	/**
	 * Cancels the hide and any deferred show, sets the anchored sheet's density to 0 and lays it
	 * out again, stops the icon animator, detaches the bar, frees the blur bitmap, and clears
	 * anchor and message. Every step checks for null, so it can run even when nothing is shown.
	 */
	public final void reset() {
		handler.removeCallbacks(hideTask);
		TaskRunnable4 pending = pendingShow;
		if (pending != null) {
			handler.removeCallbacks(pending);
			pendingShow = null;
		}
		if (anchor != null) {
			SheetDialog sheet = (SheetDialog) anchor.renderer.target;
			sheet.density = 0.0f;
			sheet.root.requestLayout();
		}
		if (spinner != null) {
			ValueAnimator animator = spinner.spinner;
			if (animator != null) {
				animator.cancel();
				spinner.spinner.removeAllUpdateListeners();
				spinner.spinner = null;
			}
			spinner = null;
		}
		LinearLayout bar = container;
		if (bar != null) {
			ViewParent parent = bar.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(container);
			}
			container = null;
		}
		if (background != null) {
			background.clearBitmap();
			background = null;
		}
		anchor = null;
		message = "";
	}
	public final int toPx(float dp) {
		return Math.round(dp * density);
	}

	/**
	 * Type 3 messages, and warnings anchored to a dialog, get no automatic hide. Other warnings,
	 * and messages longer than 18 characters, stay 5000 ms; the rest stay 3000 ms. For example, a
	 * 10 character success message hides after 3000 ms.
	 */
	public final void scheduleHide(String message, int type) {
		handler.removeCallbacks(hideTask);
		int delay;
		long recommended;
		if (type == 3 || type == 2 && anchor != null) {
			delay = 0;
		} else if (type == 2 || message.length() > 18) {
			delay = 5000;
		} else {
			delay = 3000;
		}
		if (delay != 0) {
			recommended = delay;
			// From API 29 on, the delay goes through SystemCompat.getRecommendedTimeout before it
			// is posted.
			if (Build.VERSION.SDK_INT >= 29) {
				recommended = SystemCompat.getRecommendedTimeout(activity, delay);
			}
			handler.postDelayed(hideTask, recommended);
		}
	}
	/**
	 * Ignores null or blank messages. Each accepted message increments generation and posts a
	 * CaptureTask carrying that number; type 3 is delayed 200 ms and other types are posted with
	 * no delay.
	 */
	public final void enqueue(String message, int type) {
		if (message != null) {
			if (!message.trim().isEmpty()) {
				int next = ++generation;
				CaptureTask showTask = new CaptureTask(this, next, type, message, 4);
				long delay;
				if (type == 3) {
					delay = 200;
				} else {
					delay = 0;
				}
				handler.postDelayed(showTask, delay);
			}
		}
	}
	/**
	 * Incrementing generation before reset leaves any show tasks already posted with an outdated
	 * number.
	 */
	public final void cancelAll() {
		++generation;
		reset();
	}
	public final void show(String message, int type) {
		// Does nothing once the activity is finishing or destroyed.
		if (!activity.isFinishing() && !QuietTvUtils.isActivityDestroyed(activity)) {
			long now = SystemClock.uptimeMillis();
			long delay = 0;

			// A type 1 or 4 message that arrives while a warning is held waits out the rest of the
			// 1500 ms. For example, arriving 600 ms after the warning appeared gives a delay of
			// 900 ms.
			if (this.type == 2 && (type == 1 || type == 4)) {
				delay = Math.max(0, this.deadline - now);
			}

			// Shows now when there is no bar yet or no wait is needed; otherwise the message is
			// deferred through pendingShow.
			if (container == null || delay <= 0) {
				int size = queue.size() - 1;
				ViewBundle base;
				// Walks the queue from the end, so the newest dialog that is still showing and has
				// a window token becomes the anchor; base stays null when none qualifies.
				while (true) {
					if (size < 0) {
						base = null;
						break;
					}

					base = (ViewBundle) queue.get(size);

					if (base.state.isShowing() && base.controller.getWindowToken() != null)
						break;

					--size;
				}

				// The same message of the same type on the same anchor only restarts the hide
				// timer, rather than rebuilding the bar.
				if (container != null && anchor == base && this.type == type && this.message.equals(message))
					scheduleHide(message, type);
				else {

					reset();
					anchor = base;

					this.type = type;

					this.message = message;

					this.deadline = type == 2
							? SystemClock.uptimeMillis() + 1500
							: 0;

					container = new LinearLayout(activity);

					container.setTag("operation-feedback");
					container.setOrientation(LinearLayout.HORIZONTAL);
					container.setGravity(Gravity.CENTER_VERTICAL);
					container.setPadding(toPx(20), toPx(10), toPx(20), toPx(10));

					container.setMinimumHeight(toPx(42));
					container.setFocusable(false);
					container.setClickable(false);
					// The bar and its children cannot take focus, so showing it does not pull
					// focus away from the content.
					container.setDescendantFocusability(
							ViewGroup.FOCUS_BLOCK_DESCENDANTS);

					spinner = new StatusIconView(this, type);

					LinearLayout.LayoutParams iconLp =
							new LinearLayout.LayoutParams(
									toPx(18), toPx(18)
							);
					iconLp.rightMargin = toPx(12);

					container.addView(spinner, iconLp);
					TextView text = new TextView(activity);
					text.setText(message);

					text.setTextColor(Color.WHITE);
					text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * density);

					text.setIncludeFontPadding(false);
					text.setMaxLines(2);

					// Inside a dialog, the text width is the dialog's width in scaled units minus
					// 90, clamped to the range 100 to 360. For example, a dialog 400 units wide
					// gives 310.
					float maxWidth = base != null
							? Math.max(100, Math.min(360, base.controller.getWidth() / density - 90))
							: 360;

					text.setMaxWidth(toPx(maxWidth));
					container.addView(text, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
					));
					background = new BlurredBackgroundDrawable(
							container, density, new TaskRouter(6, this), executor);
					background.pill = true;
					container.setBackgroundDrawable(background);
					if (base != null) {
						LinearLayout.LayoutParams lp =
								new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT
								);

						lp.gravity = Gravity.CENTER_HORIZONTAL;
						lp.topMargin = toPx(8);
						lp.bottomMargin = toPx(8);
						// The bar is inserted at the dialog container's index, which puts it just
						// before that container. It is appended at the end when the container is
						// not a child.
						int index = base.controller.indexOfChild(base.container);
						base.controller.addView(container,

								index < 0
										? base.controller.getChildCount()
										: index,

								lp);
					} else {
						ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

						FrameLayout.LayoutParams lp =
								new FrameLayout.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT,
										Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
								);

						lp.leftMargin = lp.rightMargin = toPx(24);
						lp.bottomMargin = toPx(28);
						int[] root = new int[2];
						decor.getLocationOnScreen(root);

						Rect visible = new Rect();
						decor.getWindowVisibleDisplayFrame(visible);

						// The bottom margin grows to clear anything covering the lower part of the
						// window, plus 12 units.
						int decorBottom = root[1] + decor.getHeight();

						lp.bottomMargin = Math.max(
								lp.bottomMargin,
								decorBottom - visible.bottom + toPx(12)
						);

						// Lift the toast above the home overlay when it is shown on screen.
					int overlayTop = 0;
					HomeCallbacks home = homeHost;
					if (home != null && home.activity.overlayLockCount <= 0
								&& home.activity.inlineControls == null
								&& !home.activity.overlayViews.isEmpty()
								&& ((OverlayView) home.activity.overlayViews.get(0)).isShown()) {
							int[] overlay = new int[2];
							((OverlayView) home.activity.overlayViews.get(0)).getLocationOnScreen(overlay);
							overlayTop = overlay[1];
						}

						// The overlay pushes the bar up only when the overlay's top is more than
						// 120 units below the decor top and still inside the decor.
						if (overlayTop > root[1] + toPx(120) && overlayTop < decorBottom) {
							lp.bottomMargin = Math.max(
									lp.bottomMargin,
									decorBottom - overlayTop + toPx(16)
							);
						}

						decor.addView(container, lp);
					}

					TextView measuredText = text;

					View measuredContainer = container;

					// Posted to the bar, so the follow-up task runs after this method returns and
					// the bar has been attached.
					measuredContainer.post(new DispatchTask(
							this,
							measuredContainer,
							measuredText,
							message,
							15
					));

					scheduleHide(message, type);
				}
			} else {

				// Only one deferred show is kept: a newer one replaces the earlier one.
				if (pendingShow != null)
					handler.removeCallbacks(pendingShow);

				pendingShow = new TaskRunnable4(this, type, message, 0);

				handler.postDelayed(
						pendingShow,
						delay
				);
			}
		}
	}
}
