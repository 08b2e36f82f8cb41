/*
 * Runs one help-sheet action, chosen by kind. Most kinds call navigate with a target section, a
 * return section and a focus tag. Others close the current topic, go back, dismiss the sheet, or
 * open a web page. Any kind not listed, including negative ones, navigates to "opensource".
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import home.quiet.tv.AppManagementActivity;

public final class HelpAction implements Runnable {
    public final HelpSheet host;
    public final int kind;

    public HelpAction(HelpSheet host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HelpSheet controller = host;
                // The row is read before topicIndex is reset to -1, so the focus tag still names
                // the topic that was open.
                int row = controller.topicIndex;
                controller.topicIndex = -1;
                String focusTag = TagKeys.concat("help-topic-", row);
                controller.returnSection = focusTag;
                controller.render();
                return;
            }
            case 1: {
                HelpSheet controller = host;
                // Topic index 2 goes to "update"; every other index goes to "guard".
                String source = controller.topicIndex == 2 ? "update" : "guard";
                controller.navigate(source, "help", "");
                return;
            }
            case 6: {
                HelpSheet controller = host;
                String pendingSection = controller.pendingSection;
                // With no pending section the sheet is only dismissed, and only if it is open;
                // otherwise the sheet navigates there, and "about" gets its own focus tag.
                if (pendingSection.isEmpty()) {
                    if (controller.isSheetOpen()) {
                        controller.sheet.dialog.dismiss();
                    }
                } else {
                    String focusTag = "help-topic-action";
                    if (pendingSection.equals("about")) focusTag = "help-about-update";
                    controller.navigate(pendingSection, "", focusTag);
                }
                return;
            }
            case 7:
                host.goBack();
                return;
            case 5:
                host.navigate("help", "", "help-topic-action");
                return;
            case 2:
                host.navigate("logs", "help", "diagnostic-retry");
                return;
            case 3: {
                AppManagementActivity host1 = this.host.activity;
                try {
                    Intent target = new Intent("android.intent.action.VIEW",
                            Uri.parse("https://project.example/source"));
                    host1.startActivity(target);
                } catch (ActivityNotFoundException exception) {
                    host1.requestThumbnail("请用手机扫描二维码查看");
                }
                return;
            }
            case 8:
                host.navigate("device", "about", "sheet-close");
                return;
            // Where default sits in the switch doesn't change matching, so kind 4 still reaches
            // its own case below.
            default:
                host.navigate("opensource", "about", "help-project");
                return;
            case 4:
                host.navigate("license", "opensource", "help-license-document");
                return;
        }
    }
}
