/*
 * Runs a repeating input observation capture on an InputObservationSession. Kind 0 takes one
 * sample: it runs four dumpsys queries outside the session lock, then, under the lock, parses the
 * resumed activity and focused window, appends a JSON sample and persists the session. It then
 * schedules itself again two seconds later if the session is still running. Kind 1 stops the
 * capture at its time limit, and any other kind stops it on a preparation timeout.
 */
package app.ui;

import android.content.ComponentName;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class InputObservationTask implements Runnable {
	public final int kind;
	public final InputObservationSession owner;
	public InputObservationTask(InputObservationSession owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}
	@Override
	public final void run() {
		switch (kind) {
		case 0:
			InputObservationSession session = this.owner;
			// The queries stay outside the lock so they do not hold up other synchronized session
			// code. The running check is repeated after them because the capture may have stopped
			// while they ran.
			synchronized (session) { if (!session.running) return; }
			JSONObject quality = new JSONObject();
			String activities = session.queryAndRecord("activities", "dumpsys activity activities", quality);
			String windows = session.queryAndRecord("windows", "dumpsys window windows", quality);
			String tvInput = session.queryAndRecord("tv_input", "dumpsys tv_input", quality);
			String hdmi = session.queryAndRecord("hdmi_control", "dumpsys hdmi_control", quality);
			synchronized (session) {
				if (!session.running) return;
				try {
					// Dividing the process uid by 100000 gives the Android user id, which is
					// passed to the parser together with the two dumps.
					FocusDumpInfo focus = FocusDumpInfo.parse(android.os.Process.myUid() / 100000,
						activities, windows, "");
					JSONObject sample = new JSONObject()
						.put("at", System.currentTimeMillis())
						.put("elapsedMs", SystemClock.elapsedRealtime() - session.startedRealtime)
						.put("resumed", focus.resumed).put("focused", focus.focused)
						.put("action", focus.action).put("extrasPresent", focus.extrasPresent)
						.put("queryQuality", quality).put("hdmi", InputObservationSession.parseRoutingDump(hdmi))
						.put("tvInputBytes", tvInput.getBytes(TextEncoding.CHARSET).length);
					// When neither a resumed activity nor a focused window was found, the sample
					// is marked UNKNOWN.
					if (focus.resumed.isEmpty() && focus.focused.isEmpty()) {
						sample.put("pageState", "UNKNOWN");
					}
					// The first stored sample is the baseline. Storing it marks the capture
					// RUNNING and cancels the pending warning task.
					boolean first = session.samples.length() == 0;
					sample.put("phase", first ? "baseline" : "observe");
					session.samples.put(sample);
					if (first) {
						session.captureStatus.put("state", "RUNNING").put("readyAt", System.currentTimeMillis());
						session.mainHandler.removeCallbacks(session.warningTask);
					}
					// Adds an analysis note when a known port's input component is in front,
					// comparing its flattened component name with both focus fields. Ports with no
					// input device or no component are skipped.
					for (Object item : session.ports) {
						LaunchRecord input = ((SourceEntry) item).inputDevice;
						if (input == null) {
							continue;
						}
						ComponentName component = input.component;
						if (component == null) {
							continue;
						}
						String supported = component.flattenToString();
						if (supported.equals(focus.resumed) || supported.equals(focus.focused)) {
							session.captureStatus.put("analysis", "发现已支持的入口，请搜索并测试后保存");
						}
					}
					session.persist();
					DiagnosticLog2.logInfo("input.observation.sample",
						"capture=" + session.captureId + " sample=" + session.samples.length() +
						" resumed=" + focus.resumed + " focused=" + focus.focused);
				} catch (Exception error) {
					// A failed sample is only logged. Because the rescheduling comes after the
					// catch, the sampling loop keeps going.
					DiagnosticLog2.logFailure("input.observation.record_failed", error);
				}
				// Take the next sample in 2 seconds while still running.
				if (session.running) {
					session.executor.schedule(new InputObservationTask(session, 0), 2, TimeUnit.SECONDS);
				}
			}
			return;
		case 1:
			this.owner.stopCapture("time_limit");
			return;
		default:
			this.owner.stopCapture("prepare_timeout");
		}
	}
}
