package app.layout;

import androidx.recyclerview.widget.RecyclerView;

/** Layout parameters of a list item view (margins, and the holder that owns the view). */
public class LayoutParamsHolder extends RecyclerView.LayoutParams {
    public LayoutParamsHolder(int width, int height) {
        super(width, height);
    }
}
