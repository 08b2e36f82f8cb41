/*
 * Mode 0 refreshes the QrDockController, mode 1 re-checks its app name against the stored
 * settings, and any other mode dismisses it.
 */
package app.ui;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs one of the dock controller's refresh, name-check or dismiss steps. */
public final class ControllerActionTask implements Runnable {
    public final int mode;
    public final QrDockController owner;

    public ControllerActionTask(QrDockController c, int m) {
        mode = m;
        owner = c;
    }

    @Override public final void run() {
        switch (mode) {
            case 1 -> {
                QrDockController c = owner;
                // Arrow cases never fall through, so a break here ends the whole task.
                if (c.sheet == null) break;
                SharedPreferences p = c.context.getSharedPreferences("dock", 0);
                JSONObject o;
                try {
                    o = new JSONObject(p.getString("app-names", "{}"));
                } catch (JSONException e) {
                    throw new IllegalStateException("\u5e94\u7528\u540d\u79f0\u8bbe\u7f6e\u65e0\u6cd5\u8bfb\u53d6", e);
                }
                // Nothing happens when the name saved for this app under app-names equals the
                // shown label. A missing entry reads as empty, and malformed JSON throws instead.
                if (o.optString(c.appName, "").equals(c.label)) break;
                AppActionTask a = c.state;
                c.dismiss();
                if (a != null) c.mainHandler.post(a);
            }
            case 0 -> owner.refresh();
            default -> owner.dismiss();
        }
    }
}
