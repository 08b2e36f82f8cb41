/*
 * Dialog for a SheetDialog whose layout and focus handling depend on whether the owner has a
 * background.
 */
package app.ui;

import home.quiet.tv.R;

public final class FocusAwareDialog extends TvDialog {
    public final SheetDialog owner;

    public FocusAwareDialog(SheetDialog owner, HostActivity host) {
        super(host);
        this.owner = owner;
    }

    @Override
    public final int getLayoutResId() {
        // With a background set, the non-focusable layout is used instead of the sheet layout.
        return owner.background != null ? R.layout.nonfocusable_layout : R.layout.sheet_layout;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (owner.host.isTvLayout()) {
            QuietTvUtils.applyPressFeedback(getCurrentFocus(), hasFocus);
        }
        if (hasFocus && owner.background != null) {
            // Each time focus is regained, the owner's background is refreshed with a deferred
            // action bound to this dialog.
            owner.background.refresh(new DeferredAction2(5, this), true);
        }
    }
}
