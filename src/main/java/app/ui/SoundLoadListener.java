package app.ui;

import android.media.SoundPool;

import app.action.FlipSoundPlayer;

/**
 * Records whether SoundPool finished loading a sound; a failed load leaves that
 * sound marked as not playable.
 */
public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final int kind;
    public final Object target;

    public SoundLoadListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLoadComplete(SoundPool pool, int soundId, int status) {
        // Kind 0 expects a FlipSoundPlayer target and any other kind a SoundEffects target; a
        // mismatched target throws ClassCastException.
        switch (kind) {
            case 0:
                FlipSoundPlayer state = (FlipSoundPlayer) target;
                // A released state is left alone, so a late callback cannot mark it loaded again.
                if (state.released) break;
                state.loaded = status == 0;
                break;
            default:
                SoundEffects effects = (SoundEffects) target;
                // Status 0 means success. Every slot holding this sound id is updated and logged.
                for (int index = 0; index < effects.soundIds.length; index++) {
                    if (effects.soundIds[index] != soundId) continue;
                    effects.loaded[index] = status == 0;
                    DiagnosticLog2.logInfo("input.sound.loaded", "sound=" + index + " status=" + status);
                }
                break;
        }
    }
}
