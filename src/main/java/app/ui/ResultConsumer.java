/*
 * Delivers the result of an asynchronous load to a QuickPanelView. Kind 0 receives the loaded
 * TimedList and applies it as the layout. Any other kind receives an error message and rebuilds
 * the tile grid as that message plus a reload button.
 */
package app.ui;

import android.widget.LinearLayout;

public final class ResultConsumer implements ValueConsumer {
    public final int kind;

    public final QuickPanelView target;

    public ResultConsumer(QuickPanelView target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                TimedList load = (TimedList) value;
                QuickPanelView editor = this.target;
                editor.loadRequested = false;
                editor.applyLayout(load);
                return;
            default:
                String message = (String) value;
                QuickPanelView failedEditor = this.target;
                failedEditor.loadRequested = false;
                // listBuilt is reset and pending adjustments are cancelled before the grid is
                // cleared, so only the message and the button remain.
                failedEditor.listBuilt = false;
                failedEditor.cancelAdjustments();
                failedEditor.tileGrid.reset();
                failedEditor.tileGrid.addView(failedEditor.createLabel(message, 16.0F, 24.0F));
                failedEditor.tileGrid.addView(
                        failedEditor.createButton("重新读取", "reload", new DeferredAction5(failedEditor, 0)),
                        new LinearLayout.LayoutParams(-1, failedEditor.dp(44.0F)));
                failedEditor.focusLater("reload");
                failedEditor.built = true;
                return;
        }
    }
}
