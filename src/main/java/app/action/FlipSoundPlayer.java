package app.action;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import app.ui.SoundLoadListener;

import home.quiet.tv.R;

/**
 * The card-flip click of the screensaver's flip clock. It loads one short tone into its own
 * SoundPool; ScreensaverTask plays it on each flip once loaded, and the screensaver releases it
 * when the flip clock or its sound is turned off.
 */
public final class FlipSoundPlayer {
    public final Object soundPool;
    public final Object audioManager;
    public final int soundId;
    public int streamId;
    public boolean loaded;
    public boolean released;

    public FlipSoundPlayer(Context context) {
        Context appContext = context.getApplicationContext();
        audioManager = appContext.getSystemService(Context.AUDIO_SERVICE);
        SoundPool pool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        pool.setOnLoadCompleteListener(new SoundLoadListener(0, this));
        soundPool = pool;
        int id = pool.load(appContext, R.raw.quiet_key_tick_c, 1);
        if (id == 0) {
            pool.release();
            throw new IllegalStateException("Flip sound unavailable");
        }
        soundId = id;
    }

    /** Stops the flip that is still sounding, if any. */
    public void stopCurrent() {
        if (streamId != 0 && !released) {
            ((SoundPool) soundPool).stop(streamId);
        }
        streamId = 0;
    }

    /** Frees the pool; later plays are skipped because released is set. */
    public void release() {
        if (released) return;
        released = true;
        loaded = false;
        ((SoundPool) soundPool).release();
    }
}
