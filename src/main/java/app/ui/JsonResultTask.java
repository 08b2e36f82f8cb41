/*
 * Applies a JSON result to DesktopGuard, with the action picking how. Action 0 opens the confirm
 * screen when the payload's "enabled" is true, otherwise it shows its "reason" text. Action 1
 * stores refreshed state; other actions open the confirm screen directly.
 */
package app.ui;

import org.json.JSONObject;

public final class JsonResultTask implements Runnable {
    public final int action;
    public final DesktopGuard guard;
    public final JSONObject payload;

    public JsonResultTask(DesktopGuard guard, JSONObject payload, int i) {
        this.action = i;
        this.guard = guard;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                DesktopGuard desktopGuard = this.guard;
                JSONObject jSONObject = this.payload;
                if (jSONObject.optBoolean("enabled")) {
                    desktopGuard.showConfirm(jSONObject);
                    return;
                } else {
                    desktopGuard.infoMessage = jSONObject.optString("reason");
                    desktopGuard.render();
                    return;
                }
            case 1:
                DesktopGuard desktopGuard2 = this.guard;
                desktopGuard2.loading = false;
                if (desktopGuard2.isShowing()) {
                    // Read from the old state before it is replaced: a presentationVersion of 0 or
                    // a missing one (optInt gives 0) resets focusId.
                    boolean z = desktopGuard2.state.optInt("presentationVersion") == 0;
                    JSONObject jSONObject2 = this.payload;
                    boolean equals = jSONObject2.toString().equals(desktopGuard2.state.toString());
                    desktopGuard2.state = jSONObject2;
                    if (z) {
                        desktopGuard2.focusId = "";
                    }
                    // Rendering is skipped when the new JSON text equals the old one, or while the
                    // confirm screen is showing, so a refresh does not redraw over it.
                    if (!equals && !desktopGuard2.screen.equals("confirm")) {
                        desktopGuard2.render();
                        return;
                    }
                    return;
                }
                return;
            default:
                this.guard.showConfirm(this.payload);
                return;
        }
    }
}
