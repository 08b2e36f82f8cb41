/*
 * Runnable that runs one of three deferred jobs chosen by kind, with target and payload as
 * job-specific arguments. Kind 0 reports an output event to the player's metrics reporter and, if
 * that output is still current, notifies listeners. Kind 1 builds a one-line memory and storage
 * snapshot and logs it. Any other kind may copy recent logcat lines into an
 * InputObservationSession. It then always finishes the session and, if the session is still
 * current, saves its snapshot to shared preferences.
 */
package R;

import app.action.PlayerCallback;
import app.action.PlayerCore;
import app.core.BuildInfo;
import app.dialog.EventDispatcher;
import app.dispatch.MetricsReporter;
import app.dispatch.Snapshot;
import app.event.EventMessage;
import app.io.CancelCheck;
import app.ui.TagKeys;
import app.ui.AppHelpers;
import app.ui.InputObservationSession;
import app.ui.ProbeDiagnostics;
import app.ui.SetupException;

import android.os.Debug;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticTask implements Runnable {
	public final int kind;
	public final Object target;
	public final Object payload;
	/**
	 * Kind 1 subtracts this from SystemClock.elapsedRealtime(), so callers of that kind must take
	 * it from the same clock. Kinds 0 and 2 pass it on unchanged.
	 */
	public final long queuedAtMs;

	public DiagnosticTask(Object target, Object payload, long queuedAtMs, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
		this.queuedAtMs = queuedAtMs;
	}

	@Override
	public void run() {
		switch (this.kind) {
			case 0: {
				EventDispatcher dispatcher = (EventDispatcher) this.target;
				Object output = this.payload;
				PlayerCallback callback = dispatcher.callback;
				// Read kept for its class-initialization side effect.
				String buildSummary = BuildInfo.summary;
				PlayerCore player = callback.player;
				MetricsReporter reporter = player.analytics;
				Snapshot snapshot = reporter.currentSnapshot();
				reporter.report(snapshot, 26, new CancelCheck(snapshot, output, this.queuedAtMs));
				// Identity check: event 26 goes to listeners only when the reported output is
				// still the player's current one. A task queued for a replaced output only
				// reports.
				if (player.output == output) {
					player.listeners.send(26, new EventMessage(6));
				}
				break;
			}
			case 1: {
				String reason = (String) this.target;
				String markedIncident = (String) this.payload;
				long started = SystemClock.elapsedRealtime();
				Runtime runtime = Runtime.getRuntime();
				// Example: started at 10500 with queuedAtMs 10000 gives queueWaitMs=500.
				// javaUsedBytes is the heap total minus its free part.
				String snapshot = "reason=" + reason
						+ " markedIncident=" + markedIncident
						+ " role=main"
						+ " thread=diagnostic_worker"
						+ " queueWaitMs=" + (started - this.queuedAtMs)
						+ " javaUsedBytes=" + (runtime.totalMemory() - runtime.freeMemory())
						+ " javaMaxBytes=" + runtime.maxMemory();
				// If any read throws, the whole concatenation is abandoned before assignment. The
				// snapshot then records resourceRead=unknown with the exception's simple class
				// name instead.
				try {
					snapshot += " selfPssKiB=" + Debug.getPss()
								+ " nativeAllocatedBytes=" + Debug.getNativeHeapAllocatedSize()
								+ " internalAvailableBytes=" + ProbeDiagnostics.appContext.getFilesDir().getUsableSpace();
				} catch (RuntimeException error) {
					snapshot = TagKeys.join(snapshot, " resourceRead=unknown type=")
						.append(error.getClass().getSimpleName())
							.toString();
				}
				// captureMs covers everything since started, including any failed reads.
				snapshot = TagKeys.join(snapshot, " captureMs=")
						.append(SystemClock.elapsedRealtime() - started)
							.toString();
				ProbeDiagnostics.log("diagnostic.resource", snapshot);
				break;
			}
			default: {
				InputObservationSession session = (InputObservationSession) this.target;
				String reason = (String) this.payload;
				try {
					// Only these two reasons capture logcat. Any other reason goes straight to the
					// finally block.
					if ("finished".equals(reason) || "time_limit".equals(reason)) {
						Exception failure = null;
						try {
							// Probes logcat's help text for the -t option. If the option is absent
							// or the command fails, that failure is recorded instead of a capture.
							if (!AppHelpers.runShellCommand("logcat --help", false, null).contains("-t")) {
								throw new SetupException("Bounded logcat unavailable");
							}
						} catch (Exception error) {
							failure = error;
						}
						if (failure == null) {
							try {
								// Dumps the last 200 lines in threadtime format, keeping only the
								// listed tags at Info level or above and silencing everything else
								// with *:S.
								String output = AppHelpers.runShellCommand("logcat -d -t 200 -v threadtime ActivityManager:I ActivityTaskManager:I TvInputManagerService:I HdmiControlService:I *:S",
										false, null);
								String filtered = InputObservationSession.filterLogLines(session.startedAt, this.queuedAtMs, output);
								// The session lock guards captureStatus and the raw log against
								// other threads using the same session.
								synchronized (session) {
									session.captureStatus.put("logcat",
											new JSONObject().put("state", "READ")
											.put("lines", filtered.isEmpty() ? 0 : filtered.split("\\n").length)
											.put("timeFiltered", true));
									session.appendRaw("logcat", System.currentTimeMillis(), filtered);
								}
							} catch (Exception error) {
								// If even recording the error fails, that failure is kept so the
								// block below makes one more attempt, swallowing any
								// JSONException.
								try {
									synchronized (session) {
										session.captureStatus.put("logcat", AppHelpers.buildErrorJson(error));
									}
								} catch (Exception recordError) {
									failure = recordError;
								}
							}
						}
						if (failure != null) {
							synchronized (session) {
								try {
									session.captureStatus.put("logcat", AppHelpers.buildErrorJson(failure));
								} catch (JSONException ignored) {
								}
							}
						}
					}
				} finally {
					// Runs for every reason and even on exceptions, so the session is always
					// finished and marked not running.
					synchronized (session) {
						session.finishRun();
						session.running = false;
					}
					// The class lock guards currentSession. The snapshot is saved only if no newer
					// session has replaced this one, so a newer session's saved status is not
					// overwritten. apply writes asynchronously.
					synchronized (InputObservationSession.class) {
						if (InputObservationSession.currentSession == session) {
							session.appContext.getSharedPreferences("boot-app", 0).edit()
									.putString("source-observation-status", session.snapshot().toString()).apply();
						}
					}
				}
			}
		}
	}
}
