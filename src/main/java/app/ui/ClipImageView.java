package app.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * The icon view of the app-management rows and sheets: a plain ImageView that callers size,
 * pad, tint and clip to its outline themselves.
 */
public class ClipImageView extends ImageView {
    public ClipImageView(Context context) {
        super(context);
    }
}
