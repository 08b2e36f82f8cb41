/*
 * Packs one of several deferred actions into a single Runnable: the kind field picks a branch in
 * run(), and the two ints and the target and payload objects are read differently by each branch.
 * Kind 0 runs a diagnostic capture over an AdbSession, issuing logcat and dumpsys queries and
 * appending parsed fields to the capture log. Kind 1 saves a directory-tree permission and posts
 * the outcome to the page's main handler, and kind 2 decodes a thumbnail and posts it back to the
 * view. Kinds 3 and 4 update a progress label and show a toast, kind 5 rebuilds the wallpaper
 * renderer's EGL state, and any other kind wraps the arguments in a Message for a VideoSession.
 * Callers must pass objects of the types each branch casts to, or run() throws ClassCastException.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;

import app.core.TaskRunnable;
import app.common.ParseResult;

import home.quiet.tv.DeviceMaintenanceReceiver;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Every field is final and set once by a constructor, so a built task needs no further setup
 * before it is handed to a thread or handler.
 */
public final class CaptureTask implements Runnable {
    // Selects which action run() performs.
    public final int kind;
    /**
     * The object each branch acts on, cast in run() to that branch's type.
     */
    public final Object target;
    /**
     * firstInt and secondInt carry branch-specific numbers, such as a log count and expected user
     * for kind 0 or surface width and height for kind 5.
     */
    public final int firstInt;
    /**
     * Branch-specific object argument: a trigger string, a Uri, a File, a TextView, a message
     * string, a SurfaceTexture or a Bundle depending on kind.
     */
    public final Object payload;
    public final int secondInt;

    /**
     * Builds a kind 1 task with each argument placed where case 1 reads it: accent in firstInt,
     * the Uri in payload and the generation in secondInt.
     */
    public CaptureTask(FileTransferPage page, int accent, Uri destinationUri, int requestGeneration) {
        this.kind = 1;
        this.target = page;
        this.firstInt = accent;
        this.payload = destinationUri;
        this.secondInt = requestGeneration;
    }

    /**
     * General constructor; it differs from the next one only in where payload sits in the
     * parameter list, and either can build any kind.
     */
    public CaptureTask(Object target, int firstInt, int secondInt, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.payload = payload;
    }

    public CaptureTask(Object target, Object payload, int firstInt, int secondInt, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                Context context = (Context) this.target;
                int logCount = this.firstInt;
                int userId = this.secondInt;
                String trigger = (String) this.payload;
                // Hex milliseconds tag every log line of this capture so entries from one run can
                // be grouped; for example 255 ms becomes ff.
                String stamp = Long.toHexString(System.currentTimeMillis());
                // complete counts queries that were stored or found unchanged; unavailable counts
                // each unsupported, skipped or failed query, plus one for a failure in the outer
                // steps.
                int complete = 0;
                int unavailable = 0;
                // The session is closed in the finally block whether the capture succeeds or
                // fails.
                AdbSession session = new AdbSession(context, new FutureReleaser(0));
                try {
                    String salt = BluetoothObserver.getSalt(context);
                    String mac;
                    BluetoothLogCapture.writeEntry(context, "capture=" + stamp + " event=begin reason=" + trigger + " expectedUser=" + userId + " elapsedRealtimeMs=" + SystemClock.elapsedRealtime());
                    // Connects with logCount and the session's current generation, then refreshes
                    // the user so the check below compares against the user now active.
                    session.connect(logCount, session.generation.get(), false);
                    session.refreshUser();
                    // Queries run only when the active user matches the one expected when the task
                    // was built; otherwise the IOException below reaches the outer handler and
                    // counts as one unavailable item.
                    if (session.currentUser == userId) {
                        // LinkedHashMap keeps insertion order, so commands run in the order added
                        // and followup_logcat runs last.
                        java.util.LinkedHashMap<String, String> commands = new java.util.LinkedHashMap<>();
                        String capabilities = "";
                        // A failed help query leaves capabilities empty, which fails the tail
                        // check below and records logcat as unsupported.
                        try {
                            capabilities = session.exec("logcat --help");
                        } catch (Exception error) {
                            BluetoothLogCapture.writeEntry(context, "capture=" + stamp + " source=logcat_help status=unavailable type=" + error.getClass().getSimpleName());
                        }
                        String logcatCommand = "";
                        // Picks the logcat form from the help text: -t must be listed to tail 1000
                        // lines, -b adds explicit buffers, and the crash buffer is added only when
                        // the help mentions crash. For example, help listing -t and -b but no
                        // crash selects the main, system and events command.
                        if (capabilities.matches("(?s).*\\s-t[ \\t<].*")) {
                            logcatCommand = capabilities.matches("(?s).*\\s-b[ \\t<].*")
                                ? (capabilities.contains("crash") ? "logcat -d -t 1000 -v threadtime -b main -b system -b events -b crash *:V" : "logcat -d -t 1000 -v threadtime -b main -b system -b events *:V")
                                : "logcat -d -t 1000 -v threadtime *:V";
                        }
                        if (logcatCommand.isEmpty()) {
                            unavailable += 1;
                            BluetoothLogCapture.writeEntry(context, "capture=" + stamp + " source=logcat status=unsupported_tail_option");
                        } else {
                            commands.put("logcat", logcatCommand);
                        }
                        commands.put("bluetooth_manager", "dumpsys bluetooth_manager");
                        commands.put("bluetooth", "dumpsys bluetooth");
                        commands.put("input", "dumpsys input");
                        commands.put("accessibility", "dumpsys accessibility");
                        commands.put("bluetooth_services", "dumpsys activity services com.android.bluetooth");
                        mac = DeviceMaintenanceReceiver.getOriginalHome(context);
                        // Takes the text before the first slash as a package name; with no slash
                        // the name stays empty and the stock queries are skipped.
                        String stockPackage = mac.contains("/") ? mac.substring(0, mac.indexOf('/')) : "";
                        // Only dotted names of letters, digits and underscores pass, such as
                        // com.example.home, so the value appended to the dumpsys commands contains
                        // no spaces or other characters.
                        if (stockPackage.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
                            commands.put("stock_services", "dumpsys activity services " + stockPackage);
                            commands.put("stock_package", "dumpsys package " + stockPackage);
                        }
                        // The same logcat command runs again after the dumpsys queries, so lines
                        // logged while they ran can appear in the capture.
                        if (!logcatCommand.isEmpty()) commands.put("followup_logcat", logcatCommand);
                        for (Map.Entry<String, String> command : commands.entrySet()) {
                            // Once the connection drops, each remaining command is logged as not
                            // run and counted as unavailable rather than attempted.
                            if (!session.isConnected()) {
                                unavailable += 1;
                                BluetoothLogCapture.writeEntry(context, "capture=" + stamp + " source=" + command.getKey() + " status=connection_lost query=not_run");
                                continue;
                            }
                            try {
                                String output = session.exec(command.getValue());
                                // Both logcat and followup_logcat end with logcat, so they share
                                // one parser source name and the stored previous dump.
                                boolean logcat = command.getKey().endsWith("logcat");
                                // An identical logcat dump is only noted, not stored again.
                                if (logcat && output.equals(BluetoothLogCapture.detail)) {
                                    BluetoothLogCapture.writeEntry(context, "capture=" + stamp + " source=" + command.getKey() + " status=unchanged");
                                    complete += 1;
                                    continue;
                                }
                                // Parsing uses the salt read earlier; the result gives the field
                                // lines to store plus the truncated and unparsed counts reported
                                // in the summary entry.
                                ParseResult result = LogcatParser.extractLogLines(
                                    logcat ? "logcat" : command.getKey(), output, salt);
                                // The summary entry comes first, followed by one entry per parsed
                                // field, all written in a single writeEntries call.
                                java.util.ArrayList<String> entries = new java.util.ArrayList<>();
                                entries.add("capture=" + stamp + " source=" + command.getKey() + " status=complete fields=" + result.lines.size()
                                    + " omitted=" + result.truncated + " unparsed=" + result.omittedLines);
                                for (String field : result.lines) {
                                    entries.add("capture=" + stamp + " source=" + command.getKey() + " " + field);
                                }
                                BluetoothLogCapture.writeEntries(context, entries);
                                // Only bluetooth_services and stock_services end with _services;
                                // their parse results also feed component metadata.
                                if (command.getKey().endsWith("_services")) {
                                    BluetoothLogCapture.collectComponentMetadata(context, stamp, result);
                                }
                                // The dump is remembered only after its entries were written, so a
                                // failed write keeps the previous dump for the next comparison.
                                if (logcat) BluetoothLogCapture.detail = output;
                                complete += 1;
                            } catch (Exception queryError) {
                                unavailable += 1;
                                BluetoothLogCapture.writeEntry(context, "capture=" + stamp + " source=" + command.getKey() + " status=unavailable type=" + queryError.getClass().getSimpleName());
                            }
                        }
                    } else {
                        throw new IOException("Diagnostic user changed");
                    }
                } catch (Exception error) {
                    unavailable += 1;
                    try {
                        BluetoothLogCapture.writeEntry(context, "capture=" + stamp + " status=unavailable type=" + error.getClass().getSimpleName());
                    } catch (IOException ignored) {
                        // A failed log write does not stop the status update.
                    }
                } finally {
                    session.close();
                }
                // The status is set under the class lock whether the capture finished or failed,
                // and holds the complete and unavailable counts and the current time in
                // milliseconds.
                synchronized (BluetoothLogCapture.class) {
                    BluetoothLogCapture.captureStatus = "最近采集：完成 " + complete + " 项  受阻 " + unavailable + " 项  时间 " + System.currentTimeMillis();
                }
                break;
            }
            case 1: {
                FileTransferPage consumer = (FileTransferPage) this.target;
                int accent = this.firstInt;
                Uri destinationUri = (Uri) this.payload;
                int requestGeneration = this.secondInt;
                String message = null;
                try {
                    // accent == 2 is passed to the permission call as a boolean flag.
                    ComponentChecker.persistTreePermission(consumer.activity, accent == 2, destinationUri, requestGeneration);
                } catch (IOException | RuntimeException error) {
                    // An IOException's own message is shown; any runtime failure gets a fixed
                    // prompt asking for the directory to be authorised again.
                    message = error instanceof IOException ? error.getMessage() : "目录授权未保存，请重新授权";
                }
                // safeMessage stays null when the permission was saved.
                String safeMessage = message;
                // The result goes back through the page's main handler as a kind 21 ThreadTask
                // carrying the accent and Uri.
                consumer.mainHandler.post(new ThreadTask(consumer, accent, destinationUri, safeMessage, 21));
                break;
            }
            case 2: {
                ThumbnailView destination = (ThumbnailView) this.target;
                File sourceFile = (File) this.payload;
                int targetSize = this.firstInt;
                int requestGeneration = this.secondInt;
                Bitmap bitmap = null;
                try {
                    // Decode failures, including out-of-memory, become a null bitmap, which is
                    // still posted so the view receives a result for this request.
                    bitmap = AvatarStore.decodeSampled(sourceFile, targetSize);
                } catch (RuntimeException | OutOfMemoryError ignored) {
                    bitmap = null;
                }
                // requestGeneration travels with the bitmap to the kind 22 task run on the view.
                destination.post(new TaskRunnable(destination, requestGeneration, bitmap, 22));
                break;
            }
            case 3: {
                QuizSettingsStore wallpaperLibrary = (QuizSettingsStore) this.target;
                TextView progressLabel = (TextView) this.payload;
                int completed = this.firstInt;
                int total = this.secondInt;
                // The label changes only while the dialog has not been released; the text is the
                // localized prefix followed by the counts, for example 3 / 10.
                if (!((BatchIconDialog) wallpaperLibrary.primary).released) {
                    progressLabel.setText(((BatchIconDialog) wallpaperLibrary.primary).localize("正在准备图标  ", "Preparing icons  ") + completed + " / " + total);
                }
                break;
            }
            case 4: {
                Toaster typography = (Toaster) this.target;
                int generation = this.firstInt;
                int durationMs = this.secondInt;
                String message = (String) this.payload;
                // A task whose generation no longer matches the toaster's current one is dropped,
                // so only the latest request is shown.
                if (generation == typography.generation) typography.show(message, durationMs);
                break;
            }
            case 5: {
                QuietWallpaperRenderer wallpaper = (QuietWallpaperRenderer) this.target;
                SurfaceTexture upload = (SurfaceTexture) this.payload;
                int surfaceWidth = this.firstInt;
                int surfaceHeight = this.secondInt;
                // If the renderer has stopped, the new texture is released and no renderer state
                // changes.
                if (wallpaper.stopped) {
                    upload.release();
                    break;
                }
                // Old EGL state is torn down before the new texture and size are stored, and the
                // rendered, drawn and failed flags are reset so the new surface starts unrendered.
                wallpaper.releaseEgl();
                wallpaper.inputTexture = upload;
                wallpaper.surfaceWidth = surfaceWidth;
                wallpaper.surfaceHeight = surfaceHeight;
                wallpaper.rendered = false;
                wallpaper.frameDrawn = false;
                wallpaper.failed = false;
                // Init, upload and frame request run in that order; any exception or out-of-memory
                // from them goes to handleFailure.
                try {
                    wallpaper.initEgl();
                    wallpaper.uploadBitmap();
                    wallpaper.requestFrame();
                } catch (Exception | OutOfMemoryError error) {
                    wallpaper.handleFailure(error);
                }
                break;
            }
            default: {
                VideoSession messenger = (VideoSession) this.target;
                int what = this.firstInt;
                int arg1 = this.secondInt;
                Bundle data = (Bundle) this.payload;
                // The Message carries what, the session id as its arg1 and this task's secondInt
                // as its arg2; the Bundle is attached only when present.
                Message message = Message.obtain(null, what, messenger.sessionId, arg1);
                if (data != null) message.setData(data);
                try {
                    messenger.handleMessage(message);
                } finally {
                    message.recycle();
                }
                break;
            }
        }
    }
}
