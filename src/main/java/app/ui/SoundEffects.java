/*
 * Plays short key-feedback clips through one process-wide instance. init creates that instance
 * once the user is unlocked, loading nine clips (three themes of three slots each) into a
 * SoundPool with a single stream. playSound picks a clip from the saved theme and the slot. It
 * checks settings, volume and load state, throttles navigation sounds, and stops the previous
 * stream before playing. A skip reason is logged only when it differs from the last one.
 */
package app.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;

import app.util.KeyCodeNames;
import app.state.ValueHolder;

import home.quiet.tv.R;

public final class SoundEffects {

    /**
     * Laid out theme by theme, each with the slots nav, tick and shutter in that order, so a
     * clip's index is theme × 3 + slot.
     */
    private static final int[] SOUND_RES_IDS = {R.raw.quiet_key_nav_g1, R.raw.quiet_key_tick_g1, R.raw.quiet_key_shutter_g1, R.raw.quiet_key_nav_g2, R.raw.quiet_key_tick_g2, R.raw.quiet_key_shutter_g2, R.raw.quiet_key_nav_c, R.raw.quiet_key_tick_c, R.raw.quiet_key_shutter_c};

    private static final int NAV = 0;

    /**
     * Slot 0 plays at VOL_NAV; every other slot, the tick included, uses VOL_SHUTTER.
     */
    private static final float VOL_NAV = 0.28f;
    private static final float VOL_SHUTTER = 0.38f;

    public static SoundEffects instance;

    public final SoundPool soundPool;
    public final int[] soundIds = new int[SOUND_RES_IDS.length];
    public final boolean[] loaded = new boolean[SOUND_RES_IDS.length];
    public final QuizSettingsStore settings;
    public final AudioManager audioManager;
    /**
     * Holds the uptime of the last navigation sound played; Long.MIN_VALUE means none yet, so the
     * first one is never throttled.
     */
    public final ValueHolder lastPlay = new ValueHolder(0);
    public int streamId;
    /**
     * The last reason logged for a skipped play; a repeat of the same reason is not logged again,
     * and a successful play clears it.
     */
    public String lastSkipReason = "";

    public SoundEffects(Context context) {
        lastPlay.longValue = Long.MIN_VALUE;
        Context appContext = context.getApplicationContext();
        settings = new QuizSettingsStore(appContext, 0);
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        soundPool.setOnLoadCompleteListener(new SoundLoadListener(1, this));
        try {
            for (int loadIndex = 0; loadIndex < soundIds.length; loadIndex++) {
                soundIds[loadIndex] = soundPool.load(appContext, SOUND_RES_IDS[loadIndex], 1);
                // load returns 0 when a clip cannot be loaded, and this is treated as fatal for
                // the whole instance.
                if (soundIds[loadIndex] == 0) {
                    throw new IllegalStateException("Sound resource unavailable");
                }
            }
        } catch (RuntimeException error) {
            // The pool is released before rethrowing, so a failed constructor does not keep hold
            // of its native resources.
            soundPool.release();
            throw error;
        }
    }

    public static void init(Context context) {
        // Nothing is created before the user unlocks or while an instance exists; a failure is
        // logged and leaves instance null, so playSound stays silent and a later init call tries
        // again.
        if (instance == null && HomeGuardController.isUserUnlocked(context)) {
            try {
                instance = new SoundEffects(context);
            } catch (RuntimeException error) {
                DiagnosticLog2.logFailure("input.sound.unavailable", error);
            }
        }
    }

    public static void playSound(int slot) {
        SoundEffects manager = instance;
        if (manager != null) {
            boolean[] readyFlags = manager.loaded;
            AudioManager audioManager = manager.audioManager;
            try {
                // With theme ordinal 1 and slot 2 the index is 5, the second theme's shutter clip;
                // an index past the array end throws, and the catch below logs it.
                int resourceIndex = (KeyCodeNames.ordinal(
                        manager.settings.getKeySoundTheme()) * 3) + slot;
                // Sound counts as audible only when media volume is above zero and, on API 23 or
                // later, the stream is also not muted.
                boolean audible = audioManager != null
                        && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
                if (Build.VERSION.SDK_INT >= 23 && audioManager != null) {
                    audible &= !DeviceInfo.isStreamMuted(audioManager);
                }
                boolean allowSound = manager.settings.isKeySounds();
                if (!allowSound || !audible || !readyFlags[resourceIndex]) {
                    String reason;
                    // Reasons are tested in order: disabled first, then media muted, then not
                    // loaded.
                    if (!allowSound) {
                        reason = "disabled";
                    } else if (!audible) {
                        reason = "media_muted";
                    } else {
                        reason = "not_loaded";
                    }
                    if (!reason.equals(manager.lastSkipReason)) {
                        manager.lastSkipReason = reason;
                        DiagnosticLog2.logInfo("input.sound.skipped", "reason=" + reason);
                        return;
                    }
                    return;
                }
                ValueHolder navGate = manager.lastPlay;
                long now = SystemClock.uptimeMillis();
                boolean ready = readyFlags[resourceIndex];
                if (!allowSound || !audible || !ready) {
                    return;
                }
                // Navigation sounds are throttled to one per 100 ms.
                if (slot == 0) {
                    long previous = navGate.longValue;
                    // A nav sound within 100 ms of the last one played is dropped without moving
                    // the mark: with presses at 0, 60 and 100 ms, the one at 60 is skipped and the
                    // one at 100 plays.
                    if (previous != Long.MIN_VALUE && now - previous < 100L) {
                        return;
                    }
                    navGate.longValue = now;
                }
                // The previous stream is stopped, so the new key sound always replaces one that is
                // still playing.
                if (manager.streamId != 0) {
                    manager.soundPool.stop(manager.streamId);
                }
                float volume = slot == NAV ? VOL_NAV : VOL_SHUTTER;
                manager.streamId = manager.soundPool.play(
                        manager.soundIds[resourceIndex], volume, volume, slot == 0 ? 0 : 1, 0, 1.0F);
                // play returns 0 when the pool rejects the stream; that reason is logged once,
                // like the others.
                if (manager.streamId != 0) {
                    manager.lastSkipReason = "";
                } else if (!"stream_rejected".equals(manager.lastSkipReason)) {
                    manager.lastSkipReason = "stream_rejected";
                    DiagnosticLog2.logInfo("input.sound.skipped", "reason=stream_rejected");
                }
            } catch (RuntimeException error) {
                DiagnosticLog2.logFailure("input.sound.unavailable", error);
            }
        }
    }

    public static void stopSound() {
        SoundEffects manager = instance;
        if (manager != null && manager.streamId != 0) {
            manager.soundPool.stop(manager.streamId);
            // Clearing the id keeps the next playSound from stopping a stream that has already
            // ended.
            instance.streamId = 0;
        }
    }
}
