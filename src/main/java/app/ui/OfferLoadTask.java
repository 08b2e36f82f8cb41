/*
 * Loads a remote "offer" for AppManagementActivity. The default action starts a thread named
 * "remote-offer" that runs action 0. Action 0 calls RemoteNodeBridge.handleCommand and posts to
 * that class's mainHandler either a task holding the result and both views, or, on IOException, a
 * task holding the error.
 */
package app.ui;

import android.os.Handler;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.RemoteNodeBridge;

import java.io.IOException;

public final class OfferLoadTask implements Runnable {
    public final int action;
    public final AppManagementActivity activity;
    public final RoundedImageView qrView;
    public final TextView textView;

    public OfferLoadTask(AppManagementActivity activity, RoundedImageView qrView, TextView textView, int i) {
        this.action = i;
        this.activity = activity;
        this.qrView = qrView;
        this.textView = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                AppManagementActivity appManagementActivity = this.activity;
                RoundedImageView qrImageView = this.qrView;
                TextView textView = this.textView;
                Handler handler = RemoteNodeBridge.mainHandler;
                try {
                    // Only the command call runs on the worker thread; the views are just passed
                    // on to the posted task.
                    handler.post(new DispatchTask4(qrImageView, RemoteNodeBridge.handleCommand(appManagementActivity, "offer"), textView, 29));
                    return;
                } catch (IOException e) {
                    handler.post(new TaskRunnable2(appManagementActivity, e, 17));
                    return;
                }
            default:
                new Thread(new OfferLoadTask(this.activity, this.qrView, this.textView, 0), "remote-offer").start();
                return;
        }
    }
}
