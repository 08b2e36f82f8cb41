/*
 * Shows one of two dialogs for a SourceEntry on a DiagnosticsController, chosen by kind. Kind 0
 * asks for a port number and offers back and retest buttons; any other kind opens the page's test
 * dialog for the port straight away, with an empty string.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class HdmiPortTask implements Runnable {
    public final int kind;
    public final DiagnosticsController owner;
    public final SourceEntry port;

    public HdmiPortTask(DiagnosticsController page, SourceEntry port, int taskKind) {
        kind = taskKind;
        owner = page;
        this.port = port;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DiagnosticsController page = owner;
                SourceEntry port = this.port;
                DesktopBackupManager dialog = page.createDialog("确认实际 HDMI 插口");
                dialog.showMessage("按电视插口标识填写实际编号，接下来会重新测试；这不会增加输入端口。");
                TextView input = page.host.activity.createInputField("", "实际 HDMI 编号");
                // Input type 2 is Android's number class, so the field takes digits only.
                input.setInputType(2);
                ((LinearLayout) dialog.source).addView(input);
                DialogActionTask closeAction = new DialogActionTask(page, dialog, 2);
                AlphaFadeView closeButton = ((SheetDialog) dialog.owner).addButtonToBar("返回", closeAction);
                // The retest task gets the field itself and the port, not the text typed so far.
                dialog.runOnUi("重新测试", new DispatchTask4(page, input, port, 28));
                dialog.attachView(closeButton);
                return;
            }
            default:
                owner.showTestDialog(port, "");
        }
        return;
    }
}
