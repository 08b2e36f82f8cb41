package app.ui;

import android.content.Context;
import android.widget.ImageView;

// Mode 0 sets a 16:9 height from the width itself; other modes pass an exact 16:9 height to the default measuring
public final class AspectImageView extends ImageView {
  public final int mode;
  public AspectImageView(Context context, int mode) {
    super(context);
    this.mode = mode;
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    switch (mode) {
      case 0: {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, width 1080 gives 607.5, which rounds to 608.
        int height = Math.round(width * 9.0f / 16.0f);
        setMeasuredDimension(width, height);
        return;
      }
      default: {
        // The width spec is passed through unchanged, and only the height is fixed.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.round(MeasureSpec.getSize(widthMeasureSpec) * 9.0f / 16.0f), MeasureSpec.EXACTLY));
      }
    }
  }
}
