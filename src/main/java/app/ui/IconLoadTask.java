/*
 * Runs one of three actions for a BatchIconDialog, chosen by mode. Mode 0 closes the dialog. Mode
 * 1 turns the dialog into a preparing view and gives a copy of the manual picks to the worker. Any
 * other mode builds the icon catalog on the thread running it, then posts the result or the
 * IOException to the main handler.
 */
package app.ui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.LinkedHashMap;

public final class IconLoadTask implements Runnable {

    public final int mode;
    public final BatchIconDialog owner;

    public IconLoadTask(BatchIconDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                owner.close();
                break;
            case 1:
                // Setting cancelled first makes a second run do nothing; with no manual picks
                // nothing changes.
                if (!owner.cancelled && !owner.manualPicks.isEmpty()) {
                    owner.cancelled = true;
                    owner.custom.applyFixedSize(280f, 420f);
                    owner.custom.setActionsVisible(false);
                    owner.contentRoot.setVisibility(View.GONE);
                    owner.summaryText.setText("");
                    // The picks are copied before the views are cleared, so the worker gets a
                    // snapshot that later edits to manualPicks do not affect.
                    LinkedHashMap<String, String> jobs = new LinkedHashMap<>(owner.manualPicks);
                    owner.custom.contentLayout.removeAllViews();
                    owner.custom.buttonBar.removeAllViews();
                    TextView preparing = owner.activity.createTextView(owner.localize("正在准备图标…", "Preparing icons…"), 14);
                    owner.custom.contentLayout.addView(preparing);
                    owner.worker.execute(
                            new DispatchTask4(owner, jobs, preparing, 16)
                    );
                }
                break;
            default:
                final Handler handler = owner.mainHandler;
                try {
                    WeatherGpuResources built = AppHelpers.buildIconCatalog(
                            owner.activity,
                            owner.context,
                            owner.packageName,
                            owner.styleKey,
                            owner.language
                    );
                    // Success and failure are posted with different codes, so the dialog is
                    // updated on the main handler's thread.
                    handler.post(new DispatchRunnable(owner, built, 21));
                } catch (IOException exception) {
                    handler.post(new DispatchRunnable(owner, exception, 22));
                }
                break;
        }
    }
}
