package app.ui;

import android.view.View;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final int kind;
    public final MediaImportDialog target;
    public final String value;

    public FocusChangeHandler(MediaImportDialog target, String value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // On gaining focus, kind 0 selects the source only when it differs from sourceType, and
        // other kinds select it every time. Losing focus does nothing beyond getClass(), which
        // throws if the target is null.
        switch (kind) {
            case 0: {
                MediaImportDialog dialog = target;
                if (hasFocus) {
                    if (!dialog.sourceType.equals(value)) {
                        dialog.selectSource(value);
                    }
                } else {
                    dialog.getClass();
                }
                return;
            }
            default: {
                MediaImportDialog dialog = target;
                if (hasFocus) {
                    dialog.selectSource(value);
                } else {
                    dialog.getClass();
                }
            }
        }
    }
}
