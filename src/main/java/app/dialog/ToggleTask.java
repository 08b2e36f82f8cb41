/*
 * Runnable that applies one boolean decision to a target chosen by kind. For TaskHost it updates
 * the engine flag and sends an event. For the panel it restores selection or focus. For the
 * servers and QR request it picks a graceful or immediate stop. For a node it sends an approve or
 * deny call to the native bridge. For the weather sheet it may reshow the dialog, then always runs
 * the sheet's completion callback.
 */
package app.dialog;

import app.action.BooleanRequestAction;
import app.action.ConnectAttemptTask;
import app.action.Engine;
import app.action.Looper2;
import app.core.TimeScaler;
import app.ui.AppEntry2;
import app.ui.AppsPanel;
import app.ui.UploadServer;
import app.ui.PairingServer;
import app.ui.QrRequest;
import app.ui.WeatherSettingsSheet;

import android.widget.Button;

import org.json.JSONObject;

import home.quiet.tv.RemoteNodeBridge;

/**
 * The kind picks the target type: 0 TaskHost, 1 AppsPanel, 2 UploadServer, 3 QrRequest, 4
 * node name, 5 PairingServer, and any other kind WeatherSettingsSheet. The two constructors differ
 * only in argument order.
 */
public final class ToggleTask implements Runnable {
	public final int kind;
	public final Object target;
	public final boolean enabled;

	public ToggleTask(Object target, boolean enabled, int kind) {
		this.kind = kind;
		this.target = target;
		this.enabled = enabled;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			TaskHost owner = (TaskHost) target;
			boolean enabled = this.enabled;
			Looper2 looper = owner.looper;
			String value = TimeScaler.value;
			Engine engine = looper.engine;
			// Event 23 is sent only on an actual change, so repeated toggles to the same value
			// send nothing.
			if (engine.enabled != enabled) {
				engine.enabled = enabled;
				engine.events.send2(23, new BooleanRequestAction(enabled));
			}
			break;
		}
		case 1: {
			AppsPanel panel = (AppsPanel) target;
			boolean enabled = this.enabled;
			// This step runs only while the panel is attached. It runs when enabled is true, or
			// when no button already has focus, so an existing focus is kept.
			if ((enabled || !panel.hasFocusedButton()) && panel.attached) {
				for (int i = 0; i < panel.visibleApps.size(); ++i) {
					if (((AppEntry2) panel.visibleApps.get(i)).packageName.equals(panel.selectedPackage)) {
						// Scrolls first when no holder is bound at that position. The connect
						// attempt is posted so it runs on a later pass of the list's queue.
						if (panel.listView.findViewHolderForAdapterPosition(i) == null) {
							panel.listView.scrollToPosition(i);
						}

						panel.listView.post(new ConnectAttemptTask(panel, enabled, i));
						return;
					}
				}

				((Button) panel.filterButtons.get(panel.filterIndex)).requestFocus();
			}
			break;
		}
		case 2: {
			boolean enabled = this.enabled;
			UploadServer owner2 = (UploadServer) target;
			// true stops once idle, and false stops at once.
			if (enabled) {
				owner2.stopWhenIdle();
			} else {
				owner2.stop();
			}

			break;
		}
		case 3: {
			boolean enabled = this.enabled;
			QrRequest owner2 = (QrRequest) target;
			if (enabled) {
				owner2.closeWhenIdle();
			} else {
				owner2.stop();
			}

			break;
		}
		case 4: {
			boolean enabled = this.enabled;
			String node = (String) target;
			try {
				// Sends op "approve" or "deny" with the node name. Any failure, including JSON
				// building, goes to reportError and does not escape run.
				RemoteNodeBridge.callNative(new JSONObject()
						.put("op", enabled ? "approve" : "deny").put("node", node));
			} catch (Exception exception) {
				RemoteNodeBridge.reportError(exception);
			}
			break;
		}
		case 5: {
			boolean enabled = this.enabled;
			PairingServer owner2 = (PairingServer) target;
			if (enabled) {
				owner2.closeSession();
			} else {
				owner2.stop();
			}

			break;
		}
		default: {
			WeatherSettingsSheet sheet = (WeatherSettingsSheet) target;
			boolean enabled = this.enabled;
			// A destroyed sheet does nothing, and not even onDone runs.
			if (!sheet.destroyed) {
				if (enabled && sheet.dialog != null && sheet.locationWanted) {
					sheet.dialog.dialog.show();
					sheet.rebuild();
				}

				sheet.onDone.run();
			}
		}
		}
	}

	/**
	 * This constructor has the same fields as the first. It only takes the boolean first.
	 */
	public ToggleTask(boolean enabled, Object target, int kind) {
		this.kind = kind;
		this.enabled = enabled;
		this.target = target;
	}
}
