package home.quiet.tv;

import app.components.ComponentManager;

import app.ui.DeferredAction2;
import app.ui.TaskRunnable2;
import app.ui.TaskRunnable3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** API 26+ 的前台服务，通知中提供可随时暂停节点的按钮。 */
public final class TvRemoteService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // This service cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or any action other than START (including the notification's STOP)
        // marks the node inactive, queues shutdown and stops.
        if (intent == null || !"START".equals(intent.getAction())) {
            RemoteNodeBridge.serviceActive = false;
            RemoteNodeBridge.executor.execute(new TaskRunnable3(9));
            stopSelf();
            return START_NOT_STICKY;
        }
        // Below API 26, or when the component reports an unsupported reason, the service stops
        // without going foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || !ComponentManager.getInstance(this)
                .getUnsupportedReason("tailscale").isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(
                        "remote-node", "远程访问", NotificationManager.IMPORTANCE_LOW));
        // Distinct request codes keep the open and stop PendingIntents from replacing each other.
        PendingIntent open = PendingIntent.getActivity(this, 91,
                new Intent(this, AppManagementActivity.class)
                               .putExtra("management-page", 13),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 92,
                new Intent(this, TvRemoteService.class).setAction("STOP"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "remote-node")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("QuietTV 远程访问")
                .setContentText("节点运行中，可随时暂停")
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "暂停", stop).build())
                .build();
        // The connected-device foreground type is passed only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(6201, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(6201, notification);
        }
        DeferredAction2 action = new DeferredAction2(16, this);
        // Foreground is entered on every START, but the node task is started only once while
        // serviceActive stays true.
        if (RemoteNodeBridge.serviceActive) return START_NOT_STICKY;
        RemoteNodeBridge.serviceActive = true;
        RemoteNodeBridge.executor.execute(new TaskRunnable2(this, action, 18));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        RemoteNodeBridge.serviceActive = false;
        RemoteNodeBridge.executor.execute(new TaskRunnable3(9));
        super.onDestroy();
    }
}
