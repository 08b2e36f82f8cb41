/*
 * Runs one of several small jobs chosen by the task id given to the constructor, so a single
 * Runnable class can be posted to handlers and executors. Ids 0 to 5 forward to callbacks in other
 * components, and ids 8 to 11 drive RemoteNodeBridge. Id 9 stops the bridge and id 11 refreshes
 * its status; both post id 10 to the main handler, which notifies listeners. Unknown ids queue id
 * 8 on the bridge executor.
 */
package app.ui;

import home.quiet.tv.ChildUsageService;
import home.quiet.tv.HomeToolsActivity;
import home.quiet.tv.RemoteNodeBridge;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public final class TaskRunnable3 implements Runnable {
   public final int taskId;

   public TaskRunnable3(int i) {
      this.taskId = i;
   }

   private final void noOp() {
   }

   @Override
   public final void run() {
      switch (this.taskId) {
         case 0:
            ChildUsageService.notifyCallbacks();
            break;
         case 1:
            DiagnosticLog2.instance.flushBatch(32);
            break;
         case 2:
            break;
         case 3:
            HomeGuardCoordinator.cancelPendingHome();
            break;
         case 4:
            HomeGuardCoordinator.destroy();
            break;
         case 5:
            HomeGuardCoordinator.clearHomeRequestCallbacks();
            break;
         case 6:
            {
               // Only reads the static field; the value is not used
               int state = HomeToolsActivity.flagNone;
               break;
            }
         case 7:
            {
               // Only reads the static field; the value is not used
               int value = ScreenState.value;
               break;
            }
         case 8:
            try {
               RemoteNodeBridge.sendOp("login");
            } catch (IOException e) {
               RemoteNodeBridge.reportError(e);
            }
            break;
         case 9:
            if (RemoteNodeBridge.scheduledStop != null) {
               // Cancels any pending scheduled stop without interrupting it, and clears the
               // reference.
               RemoteNodeBridge.scheduledStop.cancel(false);
               RemoteNodeBridge.scheduledStop = null;
            }
            if (RemoteNodeBridge.serviceActive) {
               try {
                  RemoteNodeBridge.sendOp("close");
               } catch (IOException ignored) {
               }
            }
            RemoteNodeBridge.serviceActive = false;
            // An ERROR status is kept so it stays visible after the stop; any other status is
            // reset to empty.
            if (!RemoteNodeBridge.statusJson.optString("state").equals("ERROR")) {
               RemoteNodeBridge.statusJson = new JSONObject();
            }
            RemoteNodeBridge.mainHandler.post(new TaskRunnable3(10));
            break;
         case 10:
            // Iterating a CopyOnWriteArraySet works on a snapshot, so listeners can add or remove
            // themselves while being notified.
            for (Runnable listener : (CopyOnWriteArraySet<Runnable>)RemoteNodeBridge.listeners) {
               listener.run();
            }
            break;
         case 11:
            if (!RemoteNodeBridge.polling) break;
            try {
               JSONObject status = RemoteNodeBridge.sendOp("status");
               String authUrl = status.optString("authUrl");
               // A non-empty auth URL that fails isValidLoginUrl aborts the poll through the catch
               // below, leaving statusJson at its previous value.
               if (!authUrl.isEmpty() && !RemoteNodeBridge.isValidLoginUrl(authUrl)) {
                  throw new IOException("节点登录地址无效");
               }
               if ("Running".equals(status.optString("state"))) {
                  try {
                     // A failed serve request only sets serviceReady to false with a message; the
                     // poll carries on.
                     RemoteNodeBridge.callNative(new JSONObject().put("op", "serve").put("port", RemoteNodeBridge.findAdbPort()));
                     status.put("serviceReady", true);
                  } catch (IOException catchException) {
                     status.put("serviceReady", false).put("message", "节点在线  本机ADB服务待核对");
                  }
               }
               status.put("requests", RemoteNodeBridge.sendOp("pending").optJSONArray("requests"));
               RemoteNodeBridge.statusJson = status;
               RemoteNodeBridge.mainHandler.post(new TaskRunnable3(10));
            } catch (Exception e) {
               RemoteNodeBridge.reportError(e);
            }
            break;
         default:
            RemoteNodeBridge.executor.execute(new TaskRunnable3(8));
            break;
      }
   }
}
