package app.io;

import android.content.res.AssetManager;

import app.ui.BackupServer;
import app.ui.BackupStore;
import app.ui.ChildModePanel;
import app.ui.ContentLoader;
import app.ui.DiagnosticExportPanel;
import app.ui.DiagnosticPanel;
import app.ui.JsonEntry;
import app.ui.JsonReadable;
import app.ui.MediaLibraryPanel;
import app.ui.QuizSettingsStore;
import app.ui.OptionSelector;
import app.ui.ResultCallback3;
import app.ui.TextCallback;
import app.ui.TextCallback2;
import app.ui.Toaster;
import app.ui.WallpaperSettings;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small callback bound to one owner; kind says which owner and so which of the roles below it
 * plays:
 * 19, the child-mode panel: runs its UI steps on the main thread and its other work on the
 * panel's worker;
 * 20, a quiz question: saves it into the learning record as a custom question;
 * 21, a backup transfer server: tells whether an upload may go on;
 * 22, a reviewed backup record: adds it to the backups;
 * 23, a media library panel: takes the item the import dialog chose as the panel's selection;
 * 24, the wallpaper settings: shows an option's message;
 * 26 and 27, the diagnostics panels: open the pages the diagnostics server serves, from the
 * assets' diagnostics folder;
 * 28, an option row: takes the message of its background save.
 */
public final class CancelCheck implements JsonReadable, ContentLoader, TextCallback, TextCallback2, ResultCallback3 {
    public final int kind;
    public final Object target;

    public CancelCheck(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The media player's analytics events R/DiagnosticTask and R/SurfaceTask report
     * under this name (26: first frame rendered to an output; 1020: video decoder disabled); the
     * app's analytics listeners take neither, so the event only carries its value.
     */
    public CancelCheck(app.dispatch.EventContext time, Object value, long detail) {
        this.kind = -1;
        this.target = value;
    }

    /** The splitting strategy when ShaderProgramTask splits text with this as its source. */
    public Object strategy;

    /** Kind 23: selects the media the import dialog saved and redraws the library. */
    @Override
    public void onResult(String target, String id, boolean flag) throws IOException {
        switch (kind) {
            case 23:
                MediaLibraryPanel panel = (MediaLibraryPanel) this.target;
                panel.selectionSource.setState(id, flag);
                panel.rebuild();
                return;
            default:
                throw new IllegalStateException("No selection result for kind " + kind);
        }
    }

    /** Runs a step that touches the panel's views. */
    public void post(Runnable step) {
        switch (kind) {
            case 19:
                ((ChildModePanel) target).mainHandler.post(step);
                return;
            default:
                throw new IllegalStateException("No main-thread step for kind " + kind);
        }
    }

    /** Runs background work for the owner. */
    public void execute(Runnable work) {
        switch (kind) {
            case 19:
                ((ChildModePanel) target).worker.execute(work);
                return;
            default:
                throw new IllegalStateException("No worker for kind " + kind);
        }
    }

    /** Runs a save step the same way as other background work, after any step already queued. */
    public void runOnCancel(Runnable step) {
        execute(step);
    }

    @Override
    public void readFrom(QuizSettingsStore record) throws IOException, JSONException {
        switch (kind) {
            case 20:
                record.saveCustomQuestion((JSONObject) target);
                return;
            default:
                throw new IllegalStateException("No record update for kind " + kind);
        }
    }

    @Override
    public Object load(BackupStore backup) throws IOException {
        switch (kind) {
            case 22:
                return backup.addRecord((JsonEntry) target);
            default:
                throw new IllegalStateException("No backup load for kind " + kind);
        }
    }

    @Override
    public void accept3(String text) {
        switch (kind) {
            case 24:
                Toaster.forActivity(((WallpaperSettings) target).activity).enqueue(text, 4);
                return;
            default:
                throw new IllegalStateException("No message for kind " + kind);
        }
    }

    /** Kind 28: hands the save's message (empty on success) to the option row. */
    @Override
    public void accept(String message) {
        switch (kind) {
            case 28:
                ((OptionSelector) target).onInputChanged(message);
                return;
            default:
                throw new IllegalStateException("No save result for kind " + kind);
        }
    }

    /** Kind 18: a received-APK install session is committed only while its ApkInstallActivity lives. */
    public boolean shouldContinue() {
        switch (kind) {
            case 18:
                return !((home.quiet.tv.ApkInstallActivity) target).destroyed2;
            default:
                throw new IllegalStateException("No continuation check for kind " + kind);
        }
    }

    /** Kind 21: a backup upload may go on only while its transfer server is still open. */
    public boolean isReady() {
        switch (kind) {
            case 21:
                return !((BackupServer) target).closed;
            default:
                throw new IllegalStateException("No readiness for kind " + kind);
        }
    }

    public InputStream open(String asset) throws IOException {
        AssetManager assets;
        switch (kind) {
            case 26:
                assets = ((DiagnosticPanel) target).activity.getAssets();
                break;
            case 27:
                assets = ((DiagnosticExportPanel) target).activity2.getAssets();
                break;
            default:
                throw new IllegalStateException("No assets for kind " + kind);
        }
        return assets.open("diagnostics/" + asset);
    }
}
