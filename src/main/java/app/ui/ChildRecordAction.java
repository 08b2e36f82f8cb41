/*
 * Small action object whose kind picks what each of its four callback methods does with one string
 * argument. The same instance can serve as a log callback, a backup-store loader, a settings
 * reader or a screensaver-settings transformer. Only the kinds handled in the method actually
 * called matter, and unlisted kinds fall to each method's default.
 */
package app.ui;

import home.quiet.tv.ChildBlockActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChildRecordAction
        implements JsonReadable, ContentLoader, EventCallback, Transformer {
    public final int kind;
    public final String argument;

    public ChildRecordAction(String argument, int kind) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void onEvent(String level, String message) {
        // Appends a space and the argument to the message before logging at the given level.
        DiagnosticLog2.logInfo(level, message + " " + this.argument);
    }

    @Override
    public Object load(BackupStore arg) throws IOException {
        switch (kind) {
            case 4:
                return arg.loadDraft(this.argument);
            case 5:
                String backup = this.argument;
                arg.restoreBackup(backup);
                return backup;
            case 6:
                String backup2 = this.argument;
                arg.deleteBackup(backup2);
                return backup2;
            default:
                arg.restoreBackup(this.argument);
                return null;
        }
    }

    @Override
    public void readFrom(QuizSettingsStore params) throws IOException, JSONException {
        switch (kind) {
            case 0:
                int blockState = ChildBlockActivity.blockState;
                params.recordWatch(this.argument, 0L, ChildModeStore.todayDate(), true);
                return;
            case 1:
                String arg = this.argument;
                params.setAppAllowed(arg, !params.isAppAllowed(arg));
                return;
            case 2:
                // Nothing happens unless a session exists and belongs to this argument; the
                // question id comes from the session and the day from primary, which must be a
                // JSONObject or the cast throws.
                if (params.getSession() == null || !params.isSessionForPackage(this.argument)) {
                    return;
                }
                params.completeQuestion(params.getSession().getLong("id"), ((JSONObject) params.primary).optString("day"), true);
                return;
            case 3:
                params.saveAppSettings(this.argument, params.getAppSettings(this.argument));
                return;
            case 9:
                if (params.getSession() == null || !params.isSessionForPackage(this.argument)) {
                    return;
                }
                params.completeQuestion(params.getSession().getLong("id"), ((JSONObject) params.primary).optString("day"), true);
                return;
            default:
                params.saveAppSettings(this.argument, params.getAppSettings(this.argument));
                return;
        }
    }

    @Override
    public ScreensaverSettings transform(ScreensaverSettings clock) {
        switch (kind) {
            case 11:
                return clock.withMediaId(this.argument);
            case 12:
                // Kind 12 needs a decimal integer argument; anything else throws
                // NumberFormatException.
                return clock.withIdleMinutes(Integer.parseInt(this.argument));
            default:
                return clock.withMode(this.argument);
        }
    }
}
