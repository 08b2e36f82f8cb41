/*
 * Spinner listener that copies the chosen item into the page as either a DiagnosticArchive or a
 * FileEntry, clearing the other field, then refreshes the page's views.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final List<?> items;
    public final FileTransferPage owner;

    public SpinnerSelectionListener(FileTransferPage page, List<?> items) {
        this.owner = page;
        this.items = items;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Out-of-range positions such as -1 are ignored, leaving the previous choice untouched.
        if (position < 0 || position >= items.size()) return;
        Object item = items.get(position);
        owner.pickedFile = item instanceof DiagnosticArchive ? (DiagnosticArchive) item : null;
        owner.pickedItem = item instanceof FileEntry ? (FileEntry) item : null;
        owner.updateViews();
    }

    /**
     * Intentionally empty: losing the selection keeps the last picked item.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
