package app.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ui.PlaybackCallback;
import app.ui.TaskRouter;
import app.ui.VideoSession;

import home.quiet.tv.WallpaperService;

/**
 * The Handler behind the video wallpaper's Messengers; kind picks whose messages it takes.
 * Kind 1 hands the service's replies to a VideoSession. Kind 2 is WallpaperService's side:
 * 1 starts playback for a new client (arg1 is its token, replyTo its Messenger), 2 sets sound,
 * 3 pauses or resumes, 4 releases the player; 2 to 4 are taken only from the current client.
 */
public final class MessengerHandler extends Handler {
    public final int kind;
    public final Object owner;

    public MessengerHandler(Object owner, Looper looper, int kind) {
        super(looper);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (kind) {
            case 1:
                ((VideoSession) owner).handleMessage(msg);
                break;
            default: {
                WallpaperService service = (WallpaperService) owner;
                Bundle data = msg.getData();
                if (msg.what == 1) {
                    // One client at a time: a start while a client is playing is dropped.
                    if (service.started || service.destroying) return;
                    service.started = true;
                    service.clientToken = msg.arg1;
                    service.clientMessenger = msg.replyTo;
                    service.startPlayback("open", new PlaybackCallback(service, data, 0));
                    return;
                }
                if (msg.arg1 != service.clientToken || service.clientToken == 0) return;
                switch (msg.what) {
                    case 2:
                        service.startPlayback("sound", new PlaybackCallback(service, data, 1));
                        break;
                    case 3:
                        service.startPlayback("pause", new PlaybackCallback(service, data, 2));
                        break;
                    case 4:
                        service.startPlayback("release", new TaskRouter(13, service));
                        break;
                    default:
                        super.handleMessage(msg);
                }
                break;
            }
        }
    }
}
