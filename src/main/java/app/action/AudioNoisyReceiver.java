/*
 * Listens for the audio-becoming-noisy broadcast and, when one arrives, passes a new B.v_2 built
 * from the code 2 and this receiver to the dispatcher's c method. The three constructor arguments
 * stay in public final fields, so the posted work can read them through the receiver.
 */
package app.action;

import app.ui.CoverStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards AUDIO_BECOMING_NOISY broadcasts to the dispatcher. */
public final class AudioNoisyReceiver extends BroadcastReceiver {

    public AudioNoisyReceiver(CoverStore coverStore, B.E_2 dispatcher, Looper2 audioOutput) {
        super();
        this.appContext = coverStore;
        this.dispatcher = dispatcher;
        this.mediaSource = audioOutput;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Every other action is ignored, and putting the constant first means a null action is
        // ignored too.
        if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
            B.v_2 schedule = new B.v_2(2, this);
            dispatcher.c(schedule);
        }
    }

    public final CoverStore appContext;
    public final B.E_2 dispatcher;
    public final Looper2 mediaSource;
}
