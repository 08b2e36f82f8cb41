/*
 * Runs one action on a DesktopGuard chosen by kind: page navigation, reloading the request,
 * opening the TV's home settings, restarting the debug link, submitting the pending request on the
 * guard's executor, periodic polling, and reading status off the UI thread. Kinds 2 and 6 both
 * lead back to the computer page, and any unlisted kind opens the more page.
 */
package app.ui;

import android.content.Intent;
import android.os.Handler;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.MaintenanceHelpActivity;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class GuardTask implements Runnable {
    public final int kind;
    public final DesktopGuard owner;

    public GuardTask(DesktopGuard owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
		switch (kind) {
		case 0:
			owner.onBackPressed();
			return;
		case 1: {
			AppManagementActivity activity = owner.activity;
			Intent intent = MaintenanceHelpActivity.findHomeSettingsIntent(activity);
			// With no settings intent, or if launching it fails, the guard falls back to the
			// computer page.
			if (intent != null && QuietTvUtils.launchExternal(activity, "maintenance.home_settings", intent)) {
				owner.infoMessage = "请在电视系统中完成选择，返回后核对 HOME 行为。";
				owner.startLoad();
				owner.render();
			} else {
				owner.navigate("computer", "guard-computer-back");
			}
			return;
		}
		case 2:
			owner.navigate("computer", "guard-computer-back");
			return;
		case 3:
			owner.infoMessage = "已重新读取请求，验证记录保持原样。";
			owner.startLoad();
			owner.render();
			return;
		case 4:
			owner.navigate("verify", "guard-scene-home");
			return;
		case 5:
			owner.navigate("logs", "diagnostic-retry");
			return;
		case 6:
			owner.navigate("computer", "guard-computer-back");
			return;
		case 7:
			AdbLink.getInstance(owner.activity).restart();
			owner.infoMessage = "请在电视确认系统调试授权。";
			owner.render();
			return;
		case 8:
			owner.navigate("home", "");
			return;
		case 9:
			// Submits the current request once; further taps are ignored while it is in flight.
			if (!owner.busy) {
				// busy is set before render so the screen can show it, and the id and revision are
				// read here and passed to RevisionFetchTask.
				JSONObject request = owner.pendingAction;
				if (request != null) {
					owner.busy = true;
					String id = request.optString("id");
					String code = owner.revision;
					owner.render();
					((ExecutorService) owner.services.store).execute(new RevisionFetchTask(owner, id, code, 1));
				}
			}
			return;
		case 10:
			owner.startLoad();
			return;
		case 11:
			// Re-reads the request every two seconds while polling is on.
			if (owner.resumed && owner.isShowing()) {
				owner.startLoad();
				Handler handler = owner.handler;
				GuardTask pollTask = owner.pollTask;
				// Removing before posting keeps a single poll pending; once the guard is paused or
				// hidden the chain stops because nothing re-posts it.
				handler.removeCallbacks(pollTask);
				handler.postDelayed(pollTask, 2000L);
			}
			return;
		case 12: {
			// readStatus runs on whichever thread executes this task, and the result is handed to
			// the UI thread through JsonResultTask.
			JSONObject request = owner.services.readStatus();
			owner.activity.runOnUiThread(new JsonResultTask(owner, request, 1));
			return;
		}
		case 13:
			owner.navigate("home", "guard-computer");
			return;
		default:
			owner.navigate("more", "guard-original");
			return;
		}
	}
}
