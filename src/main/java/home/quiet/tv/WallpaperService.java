/*
 * Bound service that plays wallpaper video for one client over Messenger IPC. Incoming messages
 * are handled on the main looper, while player setup is posted to a dedicated media HandlerThread.
 * startPlayback queues that setup and schedules a not-ready report 2.5 seconds later on the main
 * thread. All replies go through sendToClient, which drops any message whose token differs from
 * the current clientToken. terminateProcess notifies the client once and kills the process, which
 * onDestroy also does whenever a client token is set.
 */
package home.quiet.tv;

import app.dialog.DispatchTask;
import app.ui.BodyWriter;
import app.ui.DeferredAction2;
import app.ui.DeviceRules;
import app.ui.DiagnosticSession;
import app.ui.FlagToggler;
import app.ui.VideoPlayer;
import app.ui.WallpaperEventReporter;

import app.handler.MessengerHandler;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Surface;

public class WallpaperService extends Service {
    /**
     * Static so a single diagnostic session lasts across service instances in the process; only
     * the first onCreate creates it.
     */
    public static DiagnosticSession sharedSession;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public HandlerThread mediaThread;
    public Handler workerHandler;
    public Messenger serviceMessenger;
    public volatile Messenger clientMessenger;
    /**
     * Zero means no client is attached; sendToClient compares every outgoing token with this
     * value.
     */
    public volatile int clientToken;
    public VideoPlayer player;
    public Surface surface;
    public boolean started;
    public boolean exitRequested;
    public boolean destroying;

    @Override public final void onCreate() {
        super.onCreate();
        if (sharedSession == null) sharedSession = new DiagnosticSession(this, false);
        mediaThread = new HandlerThread("QuietTV-media3-codec"); mediaThread.start();
        workerHandler = new Handler(mediaThread.getLooper());
        serviceMessenger = new Messenger(new MessengerHandler(this, Looper.getMainLooper(), 2));
    }

    @Override public final IBinder onBind(Intent intent) { return serviceMessenger.getBinder(); }

    @Override public final void onDestroy() {
        destroying = true;
        // With a client attached, the whole process is killed instead of only quitting the media
        // thread.
        if (clientToken != 0) terminateProcess("client_unbound"); else mediaThread.quit();
        super.onDestroy();
    }

    public final void startPlayback(String uriText, BodyWriter surfaces) {
        Runnable notReady = new WallpaperEventReporter(this, uriText, 0);
        // The same notReady instance is handed to the setup task; unless it is removed from
        // mainHandler first, it runs 2500 ms after this call.
        mainHandler.postDelayed(notReady, 2500);
        workerHandler.post(new DispatchTask(this, surfaces, notReady, uriText, 20));
    }

    public static VideoPlayer createPlayerIfSupported(Context context, Handler callbackHandler,
            Surface wallpaperSurface, Uri endpoint, int playerToken, String mimeType,
            boolean loopVideo, DeviceRules identity) {
        // Returns null unless API level, manufacturer, model and device name all match one exact
        // build; any single mismatch, for example API 23 on the same model, yields no player.
        if (Build.VERSION.SDK_INT != 22 || !"xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                || !"MiTV-ANTL0".equals(Build.MODEL) || !"starwars".equals(Build.DEVICE)) return null;
        return new VideoPlayer(context, callbackHandler, wallpaperSurface, endpoint, playerToken,
                mimeType, loopVideo, identity, new FlagToggler(9));
    }

    public final void sendToClient(int token, int type, int arg, Bundle data) {
        // A reply carrying a stale token from an earlier client is dropped before any bundle work;
        // a null bundle is replaced so the origin string has somewhere to go.
        if (token != clientToken) return;
        if (data == null) data = new Bundle();
        DiagnosticSession session = sharedSession;
        if (session != null) data.putString("diagnosticOrigin", "originRole=wallpaper originSession=" + session.processSession
                + " originPid=" + android.os.Process.myPid() + " originBuild=10103 originSource=" + session.sourceTag
                + " originWallMs=" + System.currentTimeMillis() + " originElapsedMs=" + SystemClock.elapsedRealtime());
        // The volatile field is read once into a local so that the null check and the send use the
        // same messenger.
        Messenger client = clientMessenger;
        if (client == null) return;
        Message message = Message.obtain(null, type, token, arg); message.setData(data);
        try { client.send(message); } catch (RemoteException ignored) { mainHandler.post(new DeferredAction2(24, this)); }
    }

    public final void terminateProcess(String reason) {
        // Runs at most once per instance; later calls return without sending or killing.
        if (exitRequested) return;
        exitRequested = true;
        Bundle data = new Bundle(); data.putString("phase", reason);
        // The notice is sent before killProcess because nothing in this process runs after the
        // kill.
        sendToClient(clientToken, 16, 0, data);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
