package F;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for media3's ExoPlayerImplInternal (minified F.L_2). This is where the stand-in hands
 * on to the platform: it runs on its own playback thread (o is its looper, m the handler wrapper
 * the player sends messages to) and drives one android.media.MediaPlayer. It reports state
 * changes, the first frame, the video size and errors back to the player on the application
 * looper. Messages: 1 play when ready, 7 release, 11 repeat mode, 17 media sources, 29 prepare,
 * 31 audio attributes, 101 surface, 102 volume, 103 video scaling mode.
 */
public final class L_2 implements Handler.Callback {
    public final E_2 player;
    public final Context context;
    public final HandlerThread thread;
    public final Looper o;
    public final B.E_2 m;
    public final Handler appHandler;

    private MediaPlayer mediaPlayer;
    private Uri uri;
    private Surface surface;
    private boolean playWhenReady;
    private boolean looping;
    private boolean prepared;
    private boolean released;
    private float volume = 1f;
    private int scalingMode = 1;
    private AudioAttributes audioAttributes;
    private final CountDownLatch releaseDone = new CountDownLatch(1);

    public L_2(E_2 player, Context context, Looper applicationLooper) {
        this.player = player;
        this.context = context;
        this.thread = new HandlerThread("ExoPlayer:Playback", android.os.Process.THREAD_PRIORITY_AUDIO);
        thread.start();
        this.o = thread.getLooper();
        this.m = new B.E_2(new Handler(o, this));
        this.appHandler = new Handler(applicationLooper);
    }

    @Override public boolean handleMessage(Message msg) {
        if (released && msg.what != 7) return true;
        switch (msg.what) {
            case 1:
                playWhenReady = msg.arg1 != 0;
                applyPlayWhenReady();
                return true;
            case 7:
                doRelease();
                return true;
            case 11:
                looping = msg.arg1 != 0;
                if (mediaPlayer != null) mediaPlayer.setLooping(looping);
                return true;
            case 17: {
                I_2 update = (I_2) msg.obj;
                List holders = update.a;
                uri = null;
                if (!holders.isEmpty()) {
                    y.v_2 local = ((d0_2) holders.get(0)).a.mediaItem.b;
                    uri = local == null ? null : local.a;
                }
                return true;
            }
            case 29:
                prepare();
                return true;
            case 31: {
                y.d_2 attributes = (y.d_2) msg.obj;
                audioAttributes = attributes == null ? null
                        : new AudioAttributes.Builder().setUsage(attributes.usage).setContentType(attributes.contentType).build();
                if (mediaPlayer != null && audioAttributes != null && !prepared) mediaPlayer.setAudioAttributes(audioAttributes);
                return true;
            }
            case 101:
                surface = (Surface) msg.obj;
                if (mediaPlayer != null) mediaPlayer.setSurface(surface);
                return true;
            case 102:
                volume = (Float) msg.obj;
                if (mediaPlayer != null) mediaPlayer.setVolume(volume, volume);
                return true;
            case 103:
                scalingMode = msg.arg1;
                if (mediaPlayer != null && prepared) mediaPlayer.setVideoScalingMode(scalingMode);
                return true;
            default:
                return false;
        }
    }

    /** The current position in ms, or -1 when nothing is prepared. */
    public synchronized long positionMs() {
        if (mediaPlayer == null || !prepared) return -1;
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /** Blocks until the playback thread has released the platform player; false on timeout. */
    public boolean release(long timeoutMs) {
        m.a.obtainMessage(7).sendToTarget();
        try {
            return releaseDone.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void prepare() {
        if (mediaPlayer != null) return;
        if (uri == null) {
            report(4, null);
            return;
        }
        MediaPlayer mp;
        synchronized (this) {
            mp = mediaPlayer = new MediaPlayer();
        }
        mp.setOnErrorListener((p, what, extra) -> {
            fail(new m_2(0, new IOException("MediaPlayer error " + what + "/" + extra), platformErrorCode(what, extra), null));
            return true;
        });
        mp.setOnInfoListener((p, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) appHandler.post(player::onRenderedFirstFrame);
            return false;
        });
        mp.setOnVideoSizeChangedListener((p, width, height) -> {
            if (width > 0 && height > 0) appHandler.post(() -> player.onVideoSizeChanged(width, height));
        });
        mp.setOnCompletionListener(p -> {
            if (!looping) report(4, null);
        });
        try {
            openDataSource(mp);
            if (audioAttributes != null) mp.setAudioAttributes(audioAttributes);
            mp.setSurface(surface);
            mp.setLooping(looping);
            mp.setVolume(volume, volume);
            mp.prepare();
        } catch (FileNotFoundException e) {
            fail(new m_2(0, e, 2005, null));
            return;
        } catch (SecurityException e) {
            fail(new m_2(0, e, 2006, null));
            return;
        } catch (IOException | RuntimeException e) {
            fail(new m_2(0, e, 2000, null));
            return;
        }
        synchronized (this) {
            prepared = true;
        }
        mp.setVideoScalingMode(scalingMode);
        reportVideoFormat(mp);
        int width = mp.getVideoWidth(), height = mp.getVideoHeight();
        if (width > 0 && height > 0) appHandler.post(() -> player.onVideoSizeChanged(width, height));
        applyPlayWhenReady();
        report(3, null);
    }

    /** Passes the first video track's format, as the platform player read it, to the analytics listeners. */
    private void reportVideoFormat(MediaPlayer mp) {
        MediaPlayer.TrackInfo[] tracks;
        try {
            tracks = mp.getTrackInfo();
        } catch (RuntimeException e) {
            return;
        }
        if (tracks == null) return;
        for (MediaPlayer.TrackInfo track : tracks) {
            if (track == null || track.getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) continue;
            android.media.MediaFormat platform = track.getFormat();
            if (platform == null) return;
            app.media.MediaFormat2 format = new app.media.MediaFormat2(
                    platform.getString(android.media.MediaFormat.KEY_MIME),
                    platform.containsKey(android.media.MediaFormat.KEY_WIDTH) ? platform.getInteger(android.media.MediaFormat.KEY_WIDTH) : -1,
                    platform.containsKey(android.media.MediaFormat.KEY_HEIGHT) ? platform.getInteger(android.media.MediaFormat.KEY_HEIGHT) : -1);
            if (platform.containsKey(android.media.MediaFormat.KEY_FRAME_RATE)) {
                try {
                    format.frameRate = platform.getInteger(android.media.MediaFormat.KEY_FRAME_RATE);
                } catch (ClassCastException e) {
                    format.frameRate = platform.getFloat(android.media.MediaFormat.KEY_FRAME_RATE);
                }
            }
            if (platform.containsKey(android.media.MediaFormat.KEY_BIT_RATE)) {
                format.averageBitrate = platform.getInteger(android.media.MediaFormat.KEY_BIT_RATE);
            }
            appHandler.post(() -> player.onVideoInputFormat(format));
            return;
        }
    }

    /** Opens the uri the way media3's data sources read it: files, assets, then content. */
    private void openDataSource(MediaPlayer mp) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            String path = uri.getPath();
            // Opened first so a missing or unreadable file gives the file's own error.
            new FileInputStream(path).close();
            mp.setDataSource(path);
        } else if ("asset".equals(scheme)) {
            String path = uri.getPath();
            if (path.startsWith("/android_asset/")) path = path.substring(15);
            else if (path.startsWith("/")) path = path.substring(1);
            try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            mp.setDataSource(context, uri);
        }
    }

    private void applyPlayWhenReady() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null || !prepared) return;
        if (playWhenReady && !mp.isPlaying()) mp.start();
        else if (!playWhenReady && mp.isPlaying()) mp.pause();
    }

    private void fail(m_2 error) {
        releasePlatformPlayer();
        appHandler.post(() -> player.onInternalError(error));
    }

    private void report(int state, y.G_2 error) {
        appHandler.post(() -> player.onInternalState(state));
    }

    private synchronized void releasePlatformPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void doRelease() {
        released = true;
        releasePlatformPlayer();
        releaseDone.countDown();
        o.quitSafely();
    }

    /** Maps a MediaPlayer error to the media3 error code that names the same failure. */
    static int platformErrorCode(int what, int extra) {
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO: return 2000;
            case MediaPlayer.MEDIA_ERROR_MALFORMED: return 3001;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: return 4005;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT: return 1003;
            default: return what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? 1001 : 1000;
        }
    }
}
