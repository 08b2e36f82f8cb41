/*
 * Runnable with two roles. Kind 0 reports a start time to the engine's MetricsReporter. Any other
 * kind is a self-reposting probe that measures how late the main handler runs a task and adds the
 * result to the shared counters in ProbeDiagnostics. Each run posts the next probe with the time
 * it expects to run. After 30 samples, or once the probe is inactive, the last run stops the
 * settings capture and logs input, axis and delay results.
 */
package app.dialog;

import android.os.SystemClock;

import app.core.StatusCodes;
import app.dispatch.Snapshot;
import app.dispatch.MetricsReporter;
import app.dispatch.NoOpCallback;
import app.action.Looper2;
import app.core.TimeScaler;
import app.ui.AxisSampleStats;
import app.ui.InputEventLogger;
import app.ui.ProbeDiagnostics;
import app.ui.SettingsCapture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ProbeTask implements Runnable {
	public final int kind;
	public final Object payload;
	public final long startTime;

	public ProbeTask(int kind, long startTime, Object payload) {
		this.kind = kind;
		this.payload = payload;
		this.startTime = startTime;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			TaskHost owner = (TaskHost) payload;
			long startTime = this.startTime;
			Looper2 looper = owner.looper;
			String value = TimeScaler.value;
			MetricsReporter reporter = looper.engine.reporter;
			Snapshot snapshot = reporter.currentSnapshot();
			reporter.report(snapshot, 1010, new NoOpCallback(snapshot, startTime));
			break;
		}
		default: {
			String payload = (String) this.payload;
			long startTime = this.startTime;
			// A probe left over from an earlier incident sees a different marker and stops without
			// sampling or rescheduling.
			if (!ProbeDiagnostics.incident.equals(payload)) {
				return;
			}
			// Lateness is actual run time minus expected time, clamped at zero. For example, if
			// the expected time is 5000 and the probe runs at 5030, the sample is 30 ms. A run
			// that comes early counts as 0.
			long delay = Math.max(0L, SystemClock.uptimeMillis() - startTime);
			ProbeDiagnostics.mainDelaySamples++;
			ProbeDiagnostics.totalMainDelayMs += delay;
			ProbeDiagnostics.maxMainDelayMs = Math.max(ProbeDiagnostics.maxMainDelayMs, delay);
			// Keep sampling the main handler delay once a second while the probe is active.
			if (ProbeDiagnostics.isActive() && ProbeDiagnostics.mainDelaySamples < 30) {
				// The expected time is taken just before posting, so each sample measures only the
				// handler's lag for that one-second delay.
				long nextExpected = SystemClock.uptimeMillis() + 1000L;
				ProbeDiagnostics.mainHandler.postDelayed(new ProbeTask(1, nextExpected, payload), 1000L);
				return;
			}

			// This point is reached once sampling ends. The summary below therefore covers every
			// sample the shared counters hold.
			SettingsCapture.stopCapture("diagnostic_window_end");
			int counter = InputEventLogger.keyCount;
			ProbeDiagnostics.log("input.probe.result",
					StatusCodes.concatStrings("markedIncident=", payload, " ")
							.append(InputEventLogger.scratch.describeState()).toString());
			LinkedHashMap samples = InputEventLogger.axisSamples;
			// Iterates under the map's own monitor, so code that also locks the map cannot change
			// its entries mid-loop.
			synchronized (samples) {
				for (Map.Entry entry : (Set<Map.Entry>) samples.entrySet()) {
					ProbeDiagnostics.log("input.axes.result",
							"markedIncident=" + payload + " deviceId=" + entry.getKey()
									+ " axisSlots=X,Y,HAT_X,HAT_Y "
									+ ((AxisSampleStats) entry.getValue()).describe());
				}
			}

			ProbeDiagnostics.scheduleResourceCheck("window_end");
			ProbeDiagnostics.log("diagnostic.probe.result",
					"markedIncident=" + payload + " samples=" + ProbeDiagnostics.mainDelaySamples
							+ " maxMainDelayMs=" + ProbeDiagnostics.maxMainDelayMs + " totalMainDelayMs="
							+ ProbeDiagnostics.totalMainDelayMs
							+ " evidence=handler_scheduling_not_frame_or_anr");
			break;
		}
		}
	}
}
