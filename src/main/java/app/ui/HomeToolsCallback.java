package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import home.quiet.tv.HomeToolsActivity;

/**
 * Passes two callbacks through to HomeToolsActivity: an accepted value is cast to a String and
 * opened as a tool, and painting draws the activity's content onto the given canvas.
 */
public final class HomeToolsCallback implements ValueConsumer, CanvasPainter {
	public final HomeToolsActivity activity;
	public HomeToolsCallback(HomeToolsActivity activity) {
		this.activity = activity;
	}
	@Override public void accept(Object action) {
		String tool = (String) action;
		this.activity.openTool(tool);
	}
	@Override
	public void paint(Canvas canvas, Paint paint) {
		this.activity.drawContent(canvas);
	}
}
