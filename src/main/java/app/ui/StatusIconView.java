/*
 * Draws a status icon whose glyph and color come from the status code: 1 is a green check, 3 is a
 * blue loader, 2 is a red-pink exclamation mark, and any other code is a translucent white
 * exclamation mark. For status 3, unless animations are disabled, an endless linear animator from
 * 0 to 360 over one second feeds an AnimationUpdater bound to this view. onDraw rotates the canvas
 * by rotation around the center. Detaching cancels and drops the animator.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class StatusIconView extends View {
	public final VectorIcon icon;

	public float rotation;

	public ValueAnimator spinner;

	public StatusIconView(Toaster manager, int status) {
		super(manager.activity);
		final String name = status == 1
				? "circle-check"
				: status == 3
				? "loader-circle"
				: "circle-exclamation-point";
		final int color = status == 1
				? 0xFF30D158
				: status == 2
				? 0xFFFF9A9F
				: status == 3
				? 0xFF0A84FF
				: 0xB3FFFFFF;
		icon = new VectorIcon(name);
		icon.setColor(color);
		// The value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so the decorative icon is hidden from
		// accessibility services.
		setImportantForAccessibility(2);
		// With animations disabled, no animator is created and the icon stays unrotated.
		if (status == 3 && !QuietTvUtils.animationsDisabled()) {
			spinner = ValueAnimator.ofFloat(0f, 360f);
			spinner.setDuration(1000L);
			spinner.setRepeatCount(-1);
			spinner.setInterpolator(new LinearInterpolator());
			spinner.addUpdateListener(new AnimationUpdater(5, this));
			spinner.start();
		}
	}

	@Override
	public final void onDetachedFromWindow() {
		if (spinner != null) {
			spinner.cancel();
			spinner.removeAllUpdateListeners();
			spinner = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// Saving and restoring the canvas keeps the rotation from leaking into later drawing.
		int checkpoint = canvas.save();
		canvas.rotate(rotation, getWidth() / 2f, getHeight() / 2f);
		icon.setBounds(0, 0, getWidth(), getHeight());
		icon.draw(canvas);
		canvas.restoreToCount(checkpoint);
	}
}
