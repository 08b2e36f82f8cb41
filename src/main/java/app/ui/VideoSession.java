/*
 * Plays one wallpaper video, either from a file or from a bundled asset. open() first asks
 * WallpaperService for an in-process player. If none is returned, it binds to the service and
 * drives it with Messenger messages tagged with sessionId, and the replies come back through
 * handleMessage. Loop and mute settings are stored, then forwarded to a fallback session, the
 * local player or the service. release and stopRemote both end in finishSession, which unlinks and
 * unbinds and runs the pending completion once. A hardware decode error can retire the session
 * through release with a VideoFallbackTask.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.util.KeyCodeNames;
import app.handler.MessengerHandler;
import home.quiet.tv.WallpaperService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/* Plays a wallpaper video through a local player or through WallpaperService. */
public final class VideoSession {
    /**
     * Shared by all sessions, so each new session gets the next id, starting at 1.
     */
    public static final AtomicInteger SESSION_IDS = new AtomicInteger();
    /**
     * Sent as arg1 on every outgoing message and checked on every reply, so replies meant for an
     * older session are dropped.
     */
    public final int sessionId = SESSION_IDS.incrementAndGet();
    public final Context context;
    public final Handler handler;
    public final android.view.Surface surface;
    public final File file;
    public final ThemeInfo source;
    public final String name;
    public final ControlListener callbacks;
    public final boolean softwareOnly;
    public final BinderDeathHandler deathRecipient;
    public final Messenger replyMessenger;
    public final InstallServiceConnection connection = new InstallServiceConnection(this);
    /**
     * When set, setLooped, setMuted and runTask pass through to this session instead of acting
     * here.
     */
    public VideoSession fallbackSession;
    public VideoPlayer localPlayer;
    public Messenger serviceMessenger;
    public IBinder binder;
    /**
     * Completion waiting for finishSession, which clears it before running it.
     */
    public Runnable pendingRelease;
    public boolean looped;
    public boolean muted;
    public boolean hardwareDecode;
    public boolean bound;
    public boolean deathLinked;
    public boolean remoteActive;
    public boolean released;
    public boolean finished;
    /**
     * Once set, tryHardwareFallback refuses to start a fallback.
     */
    public boolean errorRaised;

    public VideoSession(Context context, Handler handler, android.view.Surface surface,
            File file, ThemeInfo source, String name,
            ControlListener callbacks, boolean softwareOnly) {
        this.context = context; this.handler = handler; this.surface = surface;
        this.file = file; this.source = source; this.name = name;
        this.callbacks = callbacks; this.softwareOnly = softwareOnly;
        this.deathRecipient = new BinderDeathHandler(this, handler);
        this.replyMessenger = new Messenger(
                new MessengerHandler(this, handler.getLooper(), 1));
    }

    public static void postToHandler(VideoSession session, int what, int arg, Bundle data) {
        session.handler.post(new MessageTask(session, what, arg, data, 6));
    }

    /**
     * Does nothing after release or finish. On the local path the stored mute and loop values are
     * applied at once. On the remote path bound is recorded so finishSession knows to unbind, and
     * a failed bind throws.
     */
    public void open() throws IOException {
        if (released || finished) return;
        Uri uri = buildUri();
        if ((localPlayer = WallpaperService.createPlayerIfSupported(context, handler,
                surface, uri, source.count, name, softwareOnly,
                new DeviceRules(10, this))) != null) {
            remoteActive = true;
            DiagnosticLog2.logInfo("wallpaper.video.local",
                    name + " phase=open session=" + sessionId + " reason=mitv_starwars_api22");
            localPlayer.setMuted(muted);
            localPlayer.setVideoTrackEnabled(looped);
            localPlayer.stopPlayback();
            return;
        }
        bound = context.bindService(new Intent(context, WallpaperService.class), connection,
                Context.BIND_AUTO_CREATE);
        if (!bound) {
            throw new IOException("Playback service unavailable");
        }
    }

    /**
     * The value is stored even when it cannot be forwarded, so a later open() can still apply it
     * to a local player.
     */
    public void setLooped(boolean looped) {
        this.looped = looped;
        if (fallbackSession != null) {
            fallbackSession.setLooped(looped);
        } else if (localPlayer != null) {
            if (!released && !finished) {
                localPlayer.setVideoTrackEnabled(looped);
            }
        } else {
            sendFlag(3, looped);
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (fallbackSession != null) {
            fallbackSession.setMuted(muted);
        } else if (localPlayer != null) {
            if (!released && !finished) {
                localPlayer.setMuted(muted);
            }
        } else {
            sendFlag(2, muted);
        }
    }

    /**
     * The completion is stored first, so whichever path reaches finishSession runs it. A local
     * player is asked to release only on the first call, and a remote session sends message 4 and
     * waits for reply 15. A session that never opened finishes at once. Repeated remote calls only
     * replace the completion.
     */
    public void release(Runnable completion) {
        boolean alreadyReleased = released;
        released = true; pendingRelease = completion;
        if (localPlayer != null) {
            if (finished) {
                finishSession("local_already_released");
            } else if (!alreadyReleased) {
                DiagnosticLog2.logInfo("wallpaper.video.local",
                        name + " phase=release_requested session=" + sessionId);
                localPlayer.release(new VideoFallbackTask(this, 0));
            }
            return;
        }
        if (!finished && remoteActive) {
            if (alreadyReleased) return;
            DiagnosticLog2.logInfo("wallpaper.video.remote",
                    name + " phase=release_requested session=" + sessionId);
            try { sendMessage(4, null); }
            catch (RemoteException e) { stopRemote("release_failed"); }
            return;
        }
        finishSession("cancelled_before_open");
    }

    public Uri buildUri() {
        return file != null ? Uri.fromFile(file) :
                Uri.parse("asset:///wallpapers/" + source.themeId + ".mp4");
    }

    public void stopRemote(String phase) {
        if (remoteActive && binder != null && binder.isBinderAlive()) {
            // The service is still alive: unbind now and let its release reply finish the session.
            DiagnosticLog2.logInfo("wallpaper.video.remote",
                    name + " session=" + sessionId + " phase=" + phase + " awaiting_release=true");
            if (bound) {
                bound = false;
                context.unbindService(connection);
            }
            // The callbacks are hidden only when no release was requested, because a requested
            // release ends through its completion instead.
            if (!released) callbacks.setVisibility(8);
            return;
        }
        // Dead or absent binder: nothing will reply, so the session ends now.
        finishSession(phase);
    }

    public void finishSession(String phase) {
        // Teardown may repeat, but the log line and the visibility change happen only on the first
        // finish.
        boolean wasFinished = finished; finished = true;
        if (binder != null) {
            if (deathLinked) binder.unlinkToDeath(deathRecipient, 0);
            deathLinked = false;
            binder = null;
        }
        serviceMessenger = null;
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        if (!wasFinished) {
            DiagnosticLog2.logInfo(localPlayer != null ? "wallpaper.video.local" : "wallpaper.video.remote",
                    name + " session=" + sessionId + " phase=" + phase);
        }
        // Cleared before running, so a re-entrant finishSession cannot run the same completion
        // twice.
        Runnable completion = pendingRelease;
        if (completion != null) {
            pendingRelease = null;
            completion.run();
        } else if (!wasFinished && !released) {
            callbacks.setVisibility(8);
        }
    }

    public void sendFlag(int what, boolean value) {
        // Dropped quietly when not connected; the stored field still holds the value.
        if (serviceMessenger == null || released || finished) return;
        Bundle data = new Bundle(); data.putBoolean("enabled", value);
        try { sendMessage(what, data); }
        catch (RemoteException ignored) { stopRemote("control_failed"); }
    }

    /**
     * Needs serviceMessenger to be set. replyTo lets the service answer this session's own
     * handler.
     */
    public void sendMessage(int what, Bundle data) throws RemoteException {
        Message message = Message.obtain(null, what, sessionId, 0);
        message.replyTo = replyMessenger;
        if (data != null) message.setData(data);
        serviceMessenger.send(message);
    }

    /** Handles replies addressed to this session. */
    public void handleMessage(Message msg) {
        // Replies for other sessions, or replies arriving after finish, are ignored.
        if (msg.arg1 != sessionId || finished) return;
        // The release reply is accepted even after release, since release waits for it.
        if (msg.what == 15) {
            finishSession("release_complete");
            return;
        }
        msg.getData().getString("diagnosticOrigin", "");
        // Diagnostic events from the service are logged with its origin prefix and this session's
        // id.
        if (msg.what == 17) {
            Bundle data = msg.getData();
            String event = data.getString("event");
            String detail = data.getString("detail");
            String message = data.getString(
                    "diagnosticOrigin", "originRole=unknown") +
                    " playbackSession=" + sessionId + " " + detail;
            if (data.getBoolean("error")) {
                DiagnosticLog2.logError(event, message, null);
            } else {
                DiagnosticLog2.logInfo(event, message);
            }
            return;
        }
        if (msg.what == 16) {
            DiagnosticLog2.logInfo("wallpaper.video.remote",
                    msg.getData().getString("diagnosticOrigin",
                    "originRole=unknown") + " " + name +
                    " session=" + sessionId + " phase=" +
                    Formats.sanitizeToken(msg.getData().getString("phase")));
            return;
        }
        // Once released, playback state replies no longer reach the callbacks.
        if (released) return;
        switch (msg.what) {
            case 18:
                hardwareDecode = msg.arg2 != 0;
                break;
            case 11:
                DiagnosticLog2.logInfo("wallpaper.video.prepared",
                        name + " backend=platform evidence=prepared_callback_only");
                break;
            case 12:
                callbacks.hide();
                break;
            case 13:
                callbacks.onProgress(msg.getData().getFloat("pixelRatio", 1f),
                        msg.getData().getInt("width"),
                        msg.getData().getInt("height"));
                break;
            case 14: {
                // Unknown states fall back to 2.
                int state = msg.arg2;
                // An arg2 that is negative or past the end of the table is shown as state 2.
                callbacks.setVisibility(state >= 0 && state < KeyCodeNames.values(8).length
                        ? KeyCodeNames.values(8)[state] : 2);
                break;
            }
            case 19:
                // A decode error first tries a software fallback; state 2 is shown only if no
                // fallback starts.
                if (!tryHardwareFallback("video_decode_error")) {
                    callbacks.setVisibility(2);
                }
                break;
        }
    }

    public void runTask(TaskRunnable2 task) {
        // Set before delegating, so no hardware fallback can start afterwards.
        errorRaised = true;
        if (fallbackSession != null) {
            fallbackSession.runTask(task);
        } else {
            // The task becomes the completion of this session's release.
            VideoSession.this.release(task);
        }
    }

    public boolean tryHardwareFallback(String reason) {
        // A fallback starts only once, only after the service reported hardware decoding, and only
        // while the session is live and not software-only.
        if (errorRaised || released || finished || softwareOnly || fallbackSession != null ||
                !hardwareDecode) return false;
        DiagnosticLog2.logInfo("wallpaper.video.fallback",
                name + " from=hardware to=software reason=" + reason +
                        " phase=retiring_player");
        callbacks.onHide();
        // Returning true tells the caller that the fallback task, not an error state, now handles
        // playback.
        release(new VideoFallbackTask(VideoSession.this, 1));
        return true;
    }
}
