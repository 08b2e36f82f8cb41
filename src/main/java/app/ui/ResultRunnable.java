/*
 * Applies the outcome of a DesktopGuard operation back onto the guard, in one of two forms: the
 * home-action form (mode 0) or the verification form (any other mode). Both paths clear busy first
 * and stop early when the guard is no longer showing. Both keep the previous state when no JSON
 * result came back, re-render, and choose a success or warning toast depending on whether message
 * is empty.
 */
package app.ui;

import home.quiet.tv.AppManagementActivity;

import org.json.JSONObject;

public final class ResultRunnable implements Runnable {
    public final int mode;
    public final DesktopGuard owner;
    public final JSONObject result;
    /**
     * An empty message means success; it must be non-null, since isEmpty is called on it.
     */
    public final String message;

    public ResultRunnable(DesktopGuard owner, JSONObject jSONObject, String str, int i){
        this.mode = i;
        this.owner = owner;
        this.result = jSONObject;
        this.message = str;
    }

    @Override
    public final void run(){
        switch (this.mode) {
            case 0: {
                final DesktopGuard guard = this.owner;
                final AppManagementActivity activity = guard.activity;
                // busy is cleared before the visibility check, so it resets even when nothing is
                // rendered.
                guard.busy = false;
                if (!guard.isShowing()) {
                    return;
                }
                final JSONObject jSONObject = this.result;
                if (jSONObject != null) {
                    guard.state = jSONObject;
                }
                String str = this.message;
                guard.infoMessage = str;
                // The warning text is the result's message field, or empty when there is no
                // result; optString also yields empty for a missing key.
                guard.warningMessage = jSONObject == null ? "" : jSONObject.optString("message");
                // Navigation returns to the home screen with no focus and no pending action before
                // render and startLoad run.
                guard.screen = "home";
                guard.focusId = "";
                guard.pendingAction = null;
                guard.render();
                guard.startLoad();
                if (!str.isEmpty()) {
                    Toaster.showWarning(activity, "\u684c\u9762\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u6838\u5bf9\u5f53\u524d\u72b6\u6001");
                } else {
                    Toaster.showSuccess(activity, "\u684c\u9762\u914d\u7f6e\u5df2\u66f4\u65b0\uff0c\u5b9e\u9645\u8868\u73b0\u8bf7\u6309\u4f7f\u7528\u9a8c\u8bc1\u6838\u5bf9");
                }
                return;
            }
            default: {
                final DesktopGuard guard = this.owner;
                final AppManagementActivity activity = guard.activity;
                guard.busy = false;
                if (!guard.isShowing()) {
                    return;
                }
                final JSONObject jSONObject = this.result;
                if (jSONObject != null) {
                    guard.state = jSONObject;
                }
                guard.screen = "verify";
                String str = this.message;
                guard.infoMessage = str;
                // Here the fixed note is set only on success; a non-empty message leaves the
                // warning blank and goes to infoMessage alone.
                guard.warningMessage = str.isEmpty()
                        ? "\u5df2\u8bb0\u5f55\u7528\u6237\u786e\u8ba4\u7684\u5b9e\u9645\u7ed3\u679c\u3002" : "";
                guard.render();
                if (str.isEmpty()) {
                    Toaster.showSuccess(activity, "\u4f7f\u7528\u9a8c\u8bc1\u7ed3\u679c\u5df2\u8bb0\u5f55");
                } else {
                    Toaster.showWarning(activity, "\u9a8c\u8bc1\u7ed3\u679c\u672a\u4fdd\u5b58\uff0c\u8bf7\u91cd\u8bd5");
                }
                return;
            }
        }
    }
}
