package app.action;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.AdbLink;
import app.ui.AdbSession;
import app.ui.AppsPanel;
import app.ui.ToggleControl;

/**
 * A kind-switch task. Kind 1 is one ADB connection attempt started by ToggleControl.connect: it
 * connects the link's session to 127.0.0.1 on the port saved in the "adb" preferences and
 * publishes the outcome on the control, unless a newer attempt or a reset has made its id stale.
 * Kind 2 focuses a row of the apps page's list after it was scrolled into view.
 */
public final class ConnectAttemptTask implements Runnable {
    public final Object target;
    public final int id;
    public final boolean flag;
    public final int kind;

    public ConnectAttemptTask(Object target, int id, boolean flag, int kind) {
        this.target = target;
        this.id = id;
        this.flag = flag;
        this.kind = kind;
    }

    /** Kind 2: focuses the app list row at {@code position} once the list has scrolled to it. */
    public ConnectAttemptTask(AppsPanel panel, boolean force, int position) {
        this(panel, position, force, 2);
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                ToggleControl control = (ToggleControl) target;
                AdbLink link = (AdbLink) control.host.backing;
                AdbSession session = link.session;
                synchronized (control) {
                    if (control.attemptId != id) return;
                }
                String error = null;
                if (!session.isConnected()) {
                    int port = ((Context) control.host.host).getSharedPreferences("adb", Context.MODE_PRIVATE).getInt("port", 5555);
                    try {
                        // A retry only reconnects with a key the TV already knows; the first attempt
                        // may bring up the TV's authorization prompt.
                        session.connect(port, session.nextGeneration(), !flag || !session.authorizationTimedOut);
                    } catch (Exception e) {
                        error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    }
                }
                synchronized (control) {
                    if (control.attemptId != id) {
                        // A reset came in meanwhile: it owns the session now.
                        if (error == null && control.cancelled) session.close();
                        return;
                    }
                    control.connecting = false;
                    if (error == null) {
                        control.status = 3;
                        control.statusText = "已连接本机 ADB";
                    } else {
                        control.status = 1;
                        control.statusText = "连接失败：" + error;
                    }
                }
                control.onStateChanged.run();
                return;
            }
            case 2: {
                AppsPanel panel = (AppsPanel) target;
                // The same rule as when the task was posted: without force, a focused button keeps
                // its focus.
                if (!panel.attached || (!flag && panel.hasFocusedButton())) return;
                RecyclerView.ViewHolder holder = panel.listView.findViewHolderForAdapterPosition(id);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
                return;
            }
            default:
                return;
        }
    }
}
