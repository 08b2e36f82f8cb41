package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.Surface;
import android.view.TextureView;

import app.ui.ImageInfo;
import app.ui.MediaDraft;
import app.ui.WallpaperStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Binds the video wallpaper service, plays a file through it, pauses, resumes and stops it, and
 * asks for a missing file; the home screen's video wallpaper plays through it at the sound
 * setting's volume.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
    private final List<Message> replies = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Test
    public void playsTheGivenFileAndReportsAMissingOne() throws Exception {
        // Looked up by name, so the test sources compile even in a staged build without the service.
        Class<? extends Service> type = Class.forName("home.quiet.tv.WallpaperService").asSubclass(Service.class);
        Service service = Robolectric.buildService(type).create().get();
        Messenger messenger = new Messenger(service.onBind(new Intent(service, type)));
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        File video = new File(service.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
                new ShadowMediaPlayer.MediaInfo(10_000, 0));

        messenger.send(start(7, Uri.fromFile(video), client));
        Message playing = await(7, "wallpaper.video.playback", "isPlaying=true");
        assertTrue(playing.getData().getString("detail").contains("state=3"));

        ShadowMediaPlayer sink = players.get(0);
        messenger.send(pause(7, true));
        awaitState(sink, ShadowMediaPlayer.State.PAUSED);
        messenger.send(pause(7, false));
        awaitState(sink, ShadowMediaPlayer.State.STARTED);

        Message release = Message.obtain(null, 4, 7, 0);
        messenger.send(release);
        await(7, 15);
        assertEquals(ShadowMediaPlayer.State.END, sink.getState());

        File missing = new File(service.getFilesDir(), "gone.mp4");
        messenger.send(start(8, Uri.fromFile(missing), client));
        Message error = await(8, "wallpaper.video.player_error", "ERROR_CODE_IO_FILE_NOT_FOUND");
        assertTrue(error.getData().getBoolean("error"));
        // Visibility 3 (an I/O failure) goes out as its 0-based position.
        assertEquals(2, await(8, 14).arg2);
        messenger.send(Message.obtain(null, 4, 8, 0));
        await(8, 15);
    }

    @Test
    public void theHomeScreensVideoWallpaperPlaysAtTheSoundSettingsVolume() throws Exception {
        Class<? extends Service> type = Class.forName("home.quiet.tv.WallpaperService").asSubclass(Service.class);
        Service service = Robolectric.buildService(type).create().get();
        shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, type), service.onBind(new Intent(service, type)));
        // A video imported as the desktop wallpaper, with sound on.
        WallpaperStore store = WallpaperStore.getInstance(service);
        File upload = store.newUploadFile();
        try (FileOutputStream out = new FileOutputStream(upload)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        ImageInfo info = new ImageInfo();
        info.mime = "video/mp4";
        String id = "user-" + UUID.randomUUID();
        new MediaDraft(store, upload, id, "clip.mp4", 1920, 1080, info, "", "").commitImport("clip.mp4", () -> true);
        store.setFixed(id);
        store.setEnabled(true);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(store.getWallpaperFile(id).getPath()),
                new ShadowMediaPlayer.MediaInfo(10_000, 0));

        ActivityController<HomeActivity> controller;
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        try {
            controller = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true);
        } finally {
            System.clearProperty("robolectric.areWindowsMarkedVisible");
        }
        HomeActivity home = controller.get();
        for (int i = 0; i < 300 && home.launcherView.blurLayer.session == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // The host's renderer commits the frame that the wallpaper waits for.
            if (home.launcherView.frameCommitCallback != null) home.launcherView.frameCommitCallback.run();
        }
        TextureView output = (TextureView) home.launcherView.blurLayer.session.view;
        output.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        for (int i = 0; i < 300 && players.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowMediaPlayer sink = players.get(0);
        awaitState(sink, ShadowMediaPlayer.State.STARTED);
        assertEquals(1f, sink.getLeftVolume(), 0f);

        // Sound turned off on the settings page plays silent once the home screen is back.
        store.setEnabled(false);
        controller.pause().resume();
        for (int i = 0; i < 300 && sink.getLeftVolume() != 0f; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0f, sink.getLeftVolume(), 0f);
    }

    private static Message start(int token, Uri uri, Messenger client) {
        Bundle data = new Bundle();
        data.putParcelable("surface", new Surface(new SurfaceTexture(0)));
        data.putString("uri", uri.toString());
        data.putString("context", "clip");
        data.putBoolean("sound", false);
        data.putBoolean("paused", false);
        Message message = Message.obtain(null, 1, token, 0);
        message.replyTo = client;
        message.setData(data);
        return message;
    }

    /** Message 3 pauses (enabled) or resumes the client's video. */
    private static Message pause(int token, boolean paused) {
        Bundle data = new Bundle();
        data.putBoolean("enabled", paused);
        Message message = Message.obtain(null, 3, token, 0);
        message.setData(data);
        return message;
    }

    private static void awaitState(ShadowMediaPlayer sink, ShadowMediaPlayer.State state) throws InterruptedException {
        for (int i = 0; i < 300 && sink.getState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(state, sink.getState());
    }

    private Message await(int token, String event, String detailPart) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : replies) {
                Bundle data = m.getData();
                if (m.arg1 == token && m.what == 17 && event.equals(data.getString("event"))
                        && data.getString("detail", "").contains(detailPart)) {
                    return m;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + event + " reply with " + detailPart + " in " + describe());
    }

    private Message await(int token, int what) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : replies) {
                if (m.arg1 == token && m.what == what) return m;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + what + " in " + describe());
    }

    private String describe() {
        StringBuilder text = new StringBuilder();
        for (Message m : replies) {
            text.append("\n").append(m.what).append('/').append(m.arg1).append('/').append(m.arg2)
                    .append(' ').append(m.getData().getString("event")).append(' ')
                    .append(m.getData().getString("detail"));
        }
        return text.toString();
    }
}
