package app.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.ui.AppsPanel;
import app.ui.BatchModePanel;
import app.ui.BluetoothLogCapture;
import app.ui.BluetoothObserver;
import app.ui.PairingManager;
import app.ui.ChildQrCard;
import app.ui.DesktopBackupSheet;
import app.ui.DeviceInfo;
import app.ui.DiagnosticExportPanel;
import app.ui.DiagnosticLog2;
import app.ui.DiagnosticPanel;
import app.ui.FileTransferPage;
import app.ui.GuardStateObserver;
import app.ui.HomePreview;
import app.ui.LogcatParser;
import app.ui.PackageCatalog;
import app.ui.PackageChangeMonitor;
import app.ui.QuickPanelView;
import app.ui.ScreensaverController;
import app.ui.ThumbnailCache;
import app.ui.VideoWallpaper;
import app.ui.WeatherRefresher;
import app.ui.WeatherView;

import home.quiet.tv.ChildQuizActivity;
import home.quiet.tv.ChildUsageService;
import home.quiet.tv.LegacyWindowHomeGuardService;

/**
 * The app's broadcast receiver for system events (screen on/off, package, connectivity, time and
 * Bluetooth changes). kind says which object registered it, watcher is that object, and each case
 * passes the broadcast on to it.
 */
public final class ScreenOffReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object watcher;

    public ScreenOffReceiver(int kind, Object watcher) {
        this.kind = kind;
        this.watcher = watcher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (kind) {
            case 0:
                // The network type is read again from the connectivity service.
                new DispatchRunnable(this, context, 2).run();
                return;
            case 2:
                ((PackageChangeMonitor) watcher).bumpVersion();
                return;
            case 3:
                ((AppsPanel) watcher).requestRefresh();
                return;
            case 4:
                recordBluetoothEvent((BluetoothObserver) watcher, context, intent);
                return;
            case 6:
                ((ChildQrCard) watcher).refresh();
                return;
            case 7: {
                // Study time counts only while the screen is on: the running span ends here.
                ChildQuizActivity quiz = (ChildQuizActivity) watcher;
                if (quiz.sessionStartMillis > 0L && !quiz.quizParent) {
                    quiz.pendingStudyMillis += Math.max(0L, SystemClock.elapsedRealtime() - quiz.sessionStartMillis);
                }
                quiz.sessionStartMillis = 0L;
                quiz.flushStudyTime();
                return;
            }
            case 8: {
                // Child timing counts only while the screen is on and unlocked: screen off ends the
                // running span; screen on or unlock looks at the foreground app again.
                ChildUsageService service = (ChildUsageService) watcher;
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    service.pauseTiming();
                    service.lastPackage = "";
                } else {
                    service.handler.removeCallbacks(service.refreshTask);
                    service.handler.post(service.refreshTask);
                }
                return;
            }
            case 9: {
                // Screen off ends a running backup transfer session, as the other LAN pages end
                // theirs.
                DesktopBackupSheet sheet = (DesktopBackupSheet) watcher;
                if (sheet.sessionRunning) sheet.restartSession();
                return;
            }
            case 10:
                ((DiagnosticPanel) watcher).cancelPending();
                return;
            case 11:
                ((DiagnosticExportPanel) watcher).cancelExport();
                return;
            case 12:
                ((FileTransferPage) watcher).stopServer();
                return;
            case 14:
                ((ThumbnailCache) watcher).invalidate();
                return;
            case 15:
                ((HomePreview) watcher).updateViews();
                return;
            case 16:
                ((QuickPanelView) watcher).refreshState();
                return;
            case 17:
                ((BatchModePanel) watcher).scheduleLoad();
                return;
            case 18:
                ((LegacyWindowHomeGuardService) watcher).refreshGuard();
                return;
            case 19: {
                // Resource URLs carry this version, so a package change makes phones load the
                // icons and covers again.
                PackageCatalog catalog = (PackageCatalog) watcher;
                synchronized (catalog) {
                    catalog.bits++;
                }
                return;
            }
            case 20: {
                // A pairing session offered on an address the TV no longer has starts again.
                PairingManager pairing = (PairingManager) watcher;
                if (pairing.session != null
                        && !pairing.pairedId.equals(DeviceInfo.findLocalIpAddress(pairing.context))) {
                    pairing.startConnecting();
                } else {
                    pairing.postStateChange();
                }
                return;
            }
            case 21:
                ((ScreensaverController) watcher).refresh();
                return;
            case 22: {
                WeatherView view = (WeatherView) watcher;
                long now = System.currentTimeMillis();
                view.updateInfo(now);
                view.scheduleTick(now);
                return;
            }
            case 23:
                ((GuardStateObserver) watcher).observe("package_" + (action == null ? "changed"
                        : action.substring(action.lastIndexOf('.') + 1).toLowerCase()));
                return;
            case 24: {
                VideoWallpaper video = (VideoWallpaper) watcher;
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    video.screenOff = true;
                    video.logState("screen_off");
                } else {
                    video.wakePending = true;
                    video.logState("screen_on");
                    video.resume();
                }
                return;
            }
            case 25:
                ((WeatherRefresher) watcher).scheduleRefresh(0L);
                return;
            default:
                throw new IllegalStateException("Unknown receiver kind " + kind);
        }
    }

    /**
     * Keeps the latest connection event of each device under its salted anonymous id and logs the
     * event; a device event also asks for a capture of the system's Bluetooth log.
     */
    public static void recordBluetoothEvent(BluetoothObserver observer, Context context, Intent intent) {
        String action = intent.getAction();
        String shortAction = action == null ? "unknown" : action.substring(action.lastIndexOf('.') + 1);
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String deviceId;
        try {
            deviceId = device == null ? "adapter"
                    : LogcatParser.anonymizedDeviceId(observer.salt, device.getAddress());
        } catch (SecurityException error) {
            deviceId = "unavailable";
        }
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1)));
        String event = "event=" + shortAction + " device=" + deviceId + " state=" + state
                + " wallMs=" + System.currentTimeMillis();
        if (device != null) {
            synchronized (observer.deviceStates) {
                observer.deviceStates.put(deviceId, event);
            }
        }
        DiagnosticLog2.logInfo("bluetooth.event", event);
        if (device != null) {
            BluetoothLogCapture.startCapture(context, "bluetooth_" + shortAction, false);
        }
    }
}
