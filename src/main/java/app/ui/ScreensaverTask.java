/*
 * Runs one of three ScreensaverController actions picked by kind: 0 starts the screensaver, 1
 * performs a clock tick, and any other value plays one flip sound. Ticks and sounds act only while
 * owner.state is 3.
 */
package app.ui;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import app.action.FlipSoundPlayer;

public final class ScreensaverTask implements Runnable {
    public final int kind; public final ScreensaverController owner;
    public ScreensaverTask(ScreensaverController controller, int code) { kind = code; owner = controller; }

    @Override
    public final void run() {
        switch(kind) {
        case 0:
            owner.startScreensaver();
            break;
        case 1:
            if(owner.state == 3) {
                final long now = System.currentTimeMillis();
                // Dividing by 60000 gives the minute number, so the full clock update runs only
                // when the minute rolls over; other ticks just refresh the view.
                if(now / 60000 != owner.lastMinute) {
                    owner.updateClock(now);
                } else {
                    owner.view.refresh(now);
                }
                // Removing the pending tick first keeps exactly one scheduled. Subtracting now %
                // delay aligns ticks to interval boundaries: with a 1000 ms interval and a time
                // ending in 250 ms, the next tick comes in 750 ms.
                owner.handler.removeCallbacks(owner.tickRunnable);
                long delay = owner.settings.refreshIntervalMillis();
                owner.handler.postDelayed(owner.tickRunnable, delay - now % delay);
            }
            break;
        default:
            if(owner.state == 3 && owner.settings != null && owner.settings.isFlipClockMode() && owner.settings.flipSound && owner.canStart()) {
                final FlipSoundPlayer sound = owner.flipSound;
                if (sound != null) {
                    final AudioManager audioManager = (AudioManager) sound.audioManager;
                    // The music stream must be audible, and isStreamMuted is checked only from API
                    // 23 on.
                    if (!sound.released && sound.loaded && audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0
                            && (Build.VERSION.SDK_INT < 23 || !DeviceInfo.isStreamMuted(audioManager))) {
                        try {
                            // The previous flip is stopped before playing at 0.32 volume with no
                            // loop. A runtime failure is logged rather than propagated.
                            sound.stopCurrent();
                            sound.streamId = ((SoundPool) sound.soundPool).play(sound.soundId, 0.32f, 0.32f, 1, 0, 1.0f);
                        } catch (RuntimeException e) {
                            DiagnosticLog2.logFailure("screensaver.flip_sound.unavailable", e);
                        }
                    }
                }
            }
            break;
        }
    }
}
