/*
 * Row holder that adds nothing to RowHolderBase beyond wrapping the given item view.
 */
package app.ui;

import android.view.View;

import app.layout.RowHolderBase;

public final class PreviewViewHolder extends RowHolderBase {
    public PreviewViewHolder(View itemView) {
        super(itemView);
    }
}
