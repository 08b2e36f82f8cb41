/*
 * Draws one of three kinds of vector icon, chosen by mode, into the drawable's bounds. Mode 0
 * strokes a named glyph laid out on a 24-unit grid, mode 1 fills a parsed path from a 162 by 35.52
 * design box with a horizontal gradient, and every other mode draws a fixed figure of lines and
 * squares in white. One Paint serves all drawing, and setAlpha and setColorFilter change it for
 * every later draw.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class IconDrawable2 extends Drawable {
    /**
     * mode selects the branch in draw and the intrinsic size; data holds whatever that branch
     * casts it to.
     */
    public final int mode; public final Paint paint; public final Object data;
    /**
     * Mode 1 stores the result of PathParser.parse, which draw casts to Path; every other mode stores
     * the glyph's RectF. Mode 0 needs the String constructor, because draw casts data to String
     * there.
     */
    public IconDrawable2(int mode) { this.mode = mode; paint = new Paint(Paint.ANTI_ALIAS_FLAG); if (mode != 1) data = new RectF(3, 5, 21, 22); else data = app.graphics.PathParser.parse("M10.1,35.42h7.8V6.92H28V0H0v6.9H10.1Zm28.1,0H46V8.25h.1L55.05,35.4h6L70.3,8.25h.1V35.4h7.8V0H66.45l-8.2,23.1h-.1L50,0H38.2ZM89.14.12h11.7a33.56,33.56,0,0,1,8.08,1,18.52,18.52,0,0,1,6.67,3.08,15.09,15.09,0,0,1,4.53,5.52,18.5,18.5,0,0,1,1.67,8.25,16.91,16.91,0,0,1-1.62,7.58,16.3,16.3,0,0,1-4.38,5.5,19.24,19.24,0,0,1-6.35,3.37,24.53,24.53,0,0,1-7.55,1.15H89.14Zm7.8,28.2h4a21.66,21.66,0,0,0,5-.55A10.58,10.58,0,0,0,110,26a8.73,8.73,0,0,0,2.68-3.35,11.9,11.9,0,0,0,1-5.08,9.87,9.87,0,0,0-1-4.52,9.17,9.17,0,0,0-2.63-3.18A11.61,11.61,0,0,0,106.22,8a17.06,17.06,0,0,0-4.68-.63h-4.6ZM133.09.12h13.2a32.87,32.87,0,0,1,4.63.33,12.66,12.66,0,0,1,4.17,1.3,7.94,7.94,0,0,1,3,2.72,8.34,8.34,0,0,1,1.15,4.65,7.48,7.48,0,0,1-1.67,5,9.13,9.13,0,0,1-4.43,2.82V17a10.28,10.28,0,0,1,3.18,1,8.51,8.51,0,0,1,2.45,1.85,7.79,7.79,0,0,1,1.57,2.62,9.16,9.16,0,0,1,.55,3.2,8.52,8.52,0,0,1-1.2,4.68,9.32,9.32,0,0,1-3.1,3A13.38,13.38,0,0,1,152.32,35a22.5,22.5,0,0,1-4.73.5h-14.5Zm7.8,14.15h5.65a7.65,7.65,0,0,0,1.78-.2,4.78,4.78,0,0,0,1.57-.65,3.43,3.43,0,0,0,1.13-1.2,3.63,3.63,0,0,0,.42-1.8A3.3,3.3,0,0,0,151,8.6a3.42,3.42,0,0,0-1.23-1.13A6.07,6.07,0,0,0,148,6.9a9.9,9.9,0,0,0-1.850-.18h-5.3Zm0,14.65h7a8.27,8.27,0,0,0,1.83-.2,4.670,4.670,0,0,0,1.67-.7,3.93,3.93,0,0,0,1.23-1.3,3.8,3.8,0,0,0,.47-1.95,3.16,3.16,0,0,0-.62-2,4,4,0,0,0-1.58-1.18,8.23,8.23,0,0,0-2-.55,15.12,15.12,0,0,0-2.05-.15h-5.9Z"); }
    /**
     * The 1.6 stroke width is in grid units and scales with the canvas, so a 48-pixel icon gets
     * 3.2-pixel strokes.
     */
    public IconDrawable2(String name, int color) { mode = 0; paint = new Paint(Paint.ANTI_ALIAS_FLAG); data = name; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }

    /**
     * Takes x,y pairs, moving to the first and drawing a line to each later pair; it needs an even
     * count of at least two values, and builds a new Path on every call.
     */
    public void drawPolyline(Canvas c, float... p) { Path path = new Path(); path.moveTo(p[0], p[1]); for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]); c.drawPath(path, paint); }
/**
 * The name must not be null, since the string switch then throws NullPointerException.
 * settings-arrow is stretched to the bounds on each axis; other names are scaled uniformly by the
 * shorter side and centred, so 48x32 bounds give size 32, an 8-pixel left inset and scale 32/24.
 * An unknown name draws nothing, and restoreToCount undoes the translate and scale in all cases.
 */
@Override public final void draw(Canvas canvas) { switch (mode) { case 0: { Rect bounds = getBounds(); int save = canvas.save(); String n = (String) data; if ("settings-arrow".equals(n)) { canvas.translate(bounds.left, bounds.top); canvas.scale(bounds.width() / 24f, bounds.height() / 24f); drawPolyline(canvas, 5, 6, 19, 12, 5, 18); canvas.restoreToCount(save); } else { float size = Math.min(bounds.width(), bounds.height()); canvas.translate(bounds.left + (bounds.width() - size) / 2, bounds.top + (bounds.height() - size) / 2); canvas.scale(size / 24f, size / 24f); switch (n) { case "sound": drawPolyline(canvas, 3, 9, 7, 9, 12, 5, 12, 19, 7, 15, 3, 15, 3, 9); Path sp = new Path(); sp.addArc(new RectF(9, 7, 19, 17), -60, 120); sp.addArc(new RectF(6, 3, 22, 21), -55, 110); canvas.drawPath(sp, paint); break; case "weather": canvas.drawCircle(8, 8, 4, paint); drawPolyline(canvas, 8, 1, 8, 2); drawPolyline(canvas, 1, 8, 2, 8); drawPolyline(canvas, 3, 3, 4, 4); drawPolyline(canvas, 13, 3, 14, 2); Path wp = new Path(); wp.moveTo(8, 20); wp.cubicTo(2, 20, 3, 12, 8, 13); wp.cubicTo(9, 7, 17, 7, 18, 13); wp.cubicTo(24, 13, 23, 20, 18, 20); wp.close(); canvas.drawPath(wp, paint); break; case "tools": for (int i = 0; i < 3; i++) { float y = 6 + i * 6; float x = i == 1 ? 15 : 8; drawPolyline(canvas, 3, y, 21, y); drawPolyline(canvas, x, y - 2, x, y + 2); } break; case "refresh": Path rp = new Path(); rp.addArc(new RectF(4, 4, 20, 20), 45, 270); rp.lineTo(20, 9); canvas.drawPath(rp, paint); drawPolyline(canvas, 20, 3, 20, 9, 14, 9); break; case "pin": canvas.drawCircle(12, 9, 2.5f, paint); Path pp = new Path(); pp.moveTo(12, 22); pp.cubicTo(10, 20, 4, 14, 4, 9); pp.cubicTo(4, 4.58f, 7.58f, 1, 12, 1); pp.cubicTo(16.42f, 1, 20, 4.58f, 20, 9); pp.cubicTo(20, 14, 14, 20, 12, 22); pp.close(); canvas.drawPath(pp, paint); break; case "logs": canvas.drawRoundRect(new RectF(5, 2, 19, 22), 2, 2, paint); drawPolyline(canvas, 8, 8, 16, 8); drawPolyline(canvas, 8, 12, 16, 12); drawPolyline(canvas, 8, 16, 14, 16); break; case "down": drawPolyline(canvas, 5, 9, 12, 16, 19, 9); break; case "arrow": drawPolyline(canvas, 9, 5, 16, 12, 9, 19); break; case "clock": canvas.drawCircle(12, 12, 9, paint); drawPolyline(canvas, 12, 6, 12, 12, 16, 14); break; case "locate": canvas.drawCircle(12, 12, 7, paint); canvas.drawCircle(12, 12, 3, paint); drawPolyline(canvas, 12, 1, 12, 5); drawPolyline(canvas, 12, 19, 12, 23); drawPolyline(canvas, 1, 12, 5, 12); drawPolyline(canvas, 19, 12, 23, 12); break; case "shield": drawPolyline(canvas, 12, 2, 21, 6, 20, 15, 17, 20, 12, 23, 7, 20, 4, 15, 3, 6, 12, 2); break; case "info": canvas.drawCircle(12, 12, 9, paint); drawPolyline(canvas, 12, 11, 12, 17); canvas.drawPoint(12, 7, paint); break; case "desktop": canvas.drawRoundRect(new RectF(3, 4, 21, 20), 2, 2, paint); drawPolyline(canvas, 3, 9, 21, 9); drawPolyline(canvas, 9, 9, 9, 20); break; } canvas.restoreToCount(save); } return; }
 // Empty bounds draw nothing. Each axis is scaled separately, so bounds with another aspect ratio
 // stretch the shape. The gradient spans the full 162-unit width at mid-height with stops at 0,
 // 0.56 and 1, is rebuilt on every draw, and fills because the paint keeps its default style.
 case 1: { Rect b = getBounds(); if (!b.isEmpty()) { canvas.save(); canvas.translate(b.left, b.top); canvas.scale(b.width() / 162f, b.height() / 35.52f); paint.setShader(new LinearGradient(0, 17.76f, 162, 17.76f, new int[]{0xFF90CEA1, 0xFF3CBEC9, 0xFF00B3E5}, new float[]{0f, .56f, 1f}, Shader.TileMode.CLAMP)); canvas.drawPath((Path) data, paint); canvas.restore(); } return; }
 // setColor also replaces alpha, so the current alpha is saved and reapplied, keeping setAlpha in
 // force while the colour turns white. The paint ends in FILL style after the two squares, which
 // is why stroke style is set again on every call.
 default: { int save = canvas.save(); Rect b = getBounds(); canvas.translate(b.left, b.top); canvas.scale(b.width() / 24f, b.height() / 24f); Paint p = this.paint; int alpha = p.getAlpha(); p.setColor(0xFFFFFFFF); p.setAlpha(alpha); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); canvas.drawRoundRect((RectF) data, 2, 2, p); canvas.drawLine(3, 10, 21, 10, p); canvas.drawLine(7, 2, 7, 7, p); canvas.drawLine(17, 2, 17, 7, p); p.setStyle(Paint.Style.FILL); canvas.drawRect(7, 14, 10, 17, p); canvas.drawRect(14, 14, 17, 17, p); canvas.restoreToCount(save); return; }
 }
}

/**
 * Only mode 1 reports a size: 3552 is the 35.52-unit design height times 100; other modes return
 * the Drawable default of -1, meaning no intrinsic size.
 */
@Override public int getIntrinsicHeight() {
 switch (mode) {
 case 0:
 return super.getIntrinsicHeight();
 case 1:
 return 3552;
 case 2:
 return super.getIntrinsicHeight();
 default:
 return super.getIntrinsicHeight();
 }
}
/**
 * 16200 is the 162-unit design width times 100, keeping the same aspect ratio as the height.
 */
@Override public int getIntrinsicWidth() {
 switch (mode) {
 case 0:
 return super.getIntrinsicWidth();
 case 1:
 return 16200;
 case 2:
 return super.getIntrinsicWidth();
 default:
 return super.getIntrinsicWidth();
 }
}
/**
 * Every mode passes alpha to the shared paint, but only mode 1 requests a redraw itself.
 */
@Override public final void setAlpha(int a){switch(mode){case 0:paint.setAlpha(a);break;case 1:paint.setAlpha(a);invalidateSelf();break;case 2:paint.setAlpha(a);break;default:paint.setAlpha(a);break;}}
/**
 * As in setAlpha, the filter reaches the paint in all modes, with invalidateSelf only in mode 1.
 */
@Override public final void setColorFilter(ColorFilter f){switch(mode){case 0:paint.setColorFilter(f);break;case 1:paint.setColorFilter(f);invalidateSelf();break;case 2:paint.setColorFilter(f);break;default:paint.setColorFilter(f);break;}}
/**
 * Reports TRANSLUCENT for every mode.
 */
@Override public final int getOpacity(){switch(mode){case 0:return PixelFormat.TRANSLUCENT;case 1:return PixelFormat.TRANSLUCENT;case 2:return PixelFormat.TRANSLUCENT;default:return PixelFormat.TRANSLUCENT;}}
}
