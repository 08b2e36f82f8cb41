/*
 * Lets a HomePreview be passed wherever a CanvasPainter is expected. The owner is fixed at
 * construction.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

// Forwards drawing to the owner's preview controller.
public final class DrawDelegate implements CanvasPainter {
  public final HomePreview owner;

  public DrawDelegate(HomePreview owner) {
    this.owner = owner;
  }

  @Override
  public void paint(Canvas canvas, Paint frame) {
    owner.previewController.drawFrame(canvas, frame);
  }
}
