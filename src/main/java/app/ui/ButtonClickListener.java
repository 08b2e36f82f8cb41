package app.ui;

import android.view.View;

/**
 * Click handler chosen by kind. 0 opens page 6 and 1 shows the memos. Every other value opens the
 * "tailscale" component dialog.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final ToolsPage owner;
    public final int kind;

    public ButtonClickListener(ToolsPage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                owner.activity.showPage(6);
                return;
            case 1:
                owner.memos.show();
                return;
            default:
                QuietTvUtils.showComponentDialog(owner.activity, "tailscale");
                return;
        }
    }
}
