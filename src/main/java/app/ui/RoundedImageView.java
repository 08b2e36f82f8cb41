/*
 * Draws a white rounded background and then the image, inside a centred square clipped to a
 * squircle outline. The corner radius is six times the density passed to the constructor, and it
 * is resolved against the square's bounds before the path is built.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

public final class RoundedImageView extends ImageView {
	public final RoundedGradientDrawable background;
	public final Path clipPath = new Path();
	public RoundedImageView(Context context, float density) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		background = new RoundedGradientDrawable(density);
		background.setColor(-1);
		background.setCornerRadius(6.0f * density);
	}
	@Override
	public final void draw(Canvas canvas) {
		// The square uses the shorter side and is centred. For example, a 200 by 120 view gives
		// side 120 with left 40 and top 0.
		int side = Math.min(getWidth(), getHeight());
		int left = (getWidth() - side) / 2;
		int top = (getHeight() - side) / 2;
		RoundedGradientDrawable drawable = this.background;
		drawable.setBounds(left, top, left + side, top + side);
		RectF rect = drawable.rectF;
		rect.set(drawable.getBounds());
		float radius = RoundedShapes.resolveCornerRadius(rect, drawable.cornerRadius, drawable.baseRadius);
		Path path = this.clipPath;
		RoundedShapes.buildSquircle(path, rect, radius);
		// The canvas is saved and restored around both draws, so the clip does not affect later
		// drawing on the same canvas.
		int count = canvas.save();
		canvas.clipPath(path);
		drawable.draw(canvas);
		super.draw(canvas);
		canvas.restoreToCount(count);
	}
}
