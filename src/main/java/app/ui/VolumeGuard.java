package app.ui;

import android.content.Context;
import android.media.AudioManager;

/**
 * Restores sound after standby: a media stream that comes back muted from standby is unmuted,
 * so the boot target and the home screen are not silent.
 */
public final class VolumeGuard {
    private VolumeGuard() {}

    public static void restore(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null || audio.isVolumeFixed()) return;
        try {
            if (audio.isStreamMute(AudioManager.STREAM_MUSIC)) {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                DiagnosticLog2.logInfo("volume.restore", "stream=music unmuted=true");
            }
        } catch (SecurityException e) {
            DiagnosticLog2.logFailure("volume.restore", e);
        }
    }
}
