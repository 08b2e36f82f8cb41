package app.ui;

import java.io.File;

/**
 * Steps of the tools page (page 13), picked by kind. 0 counts the received files on the page's
 * worker and shows the count on the transfer row; 1 is the notes dialog's close (focus returns to
 * the notes row); 2 is its done callback (the row shows the open notes); 3 restores the scroll
 * position once laid out; 4 listens for pairing changes and recounts.
 */
public final class ToolsPageTask implements Runnable {
    public final ToolsPage page;
    public final int kind;

    public ToolsPageTask(ToolsPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                String[] names = new File(page.activity.getFilesDir(), "received-files").list();
                int count = names == null ? 0 : names.length;
                boolean chinese = page.activity.useChineseText;
                String text = count == 0 ? (chinese ? "\u6682\u65e0\u6587\u4ef6" : "No files")
                        : chinese ? count + " \u4e2a\u6587\u4ef6" : count + (count == 1 ? " file" : " files");
                page.scroller.post(() -> {
                    if (page.active) page.transferRow.setValueText(text);
                });
                return;
            }
            case 1:
                if (page.active) page.memoRow.requestFocus();
                return;
            case 2: {
                int open = page.memos.countUnfinished();
                boolean chinese = page.activity.useChineseText;
                page.memoRow.setValueText(open < 0 ? (chinese ? "\u8bfb\u53d6\u4e2d" : "Loading")
                        : open == 0 ? (chinese ? "\u6682\u65e0\u5f85\u529e" : "Nothing open")
                        : chinese ? open + " \u6761\u5f85\u529e" : open + " open");
                return;
            }
            case 3:
                page.scroller.scrollTo(0, page.scrollY);
                return;
            default:
                if (!page.paused) page.worker.execute(new ToolsPageTask(page, 0));
        }
    }
}
