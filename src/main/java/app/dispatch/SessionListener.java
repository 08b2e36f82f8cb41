/*
 * Callback interface for session events. In this code only onProgress is called, by
 * AnswerTask.accept2, which passes its snapshot, flags and deadline through unchanged.
 */
package app.dispatch;

import app.action.DecoderCounters;
import app.io.DisplayInfo;

import app.source.Context2;

import app.load.LoadInfo;

import app.player.ItemHolder;
import app.media.MediaFormat2;
import app.player.PlayerError;

public interface SessionListener {
    void onOpen(PlayerError error);

    void onClose(ItemHolder holder);

    void onBind(LoadInfo loadInfo, DisplayInfo displayInfo);

    void onCode(int code);

    void onMessage(Context2 context);

    void onTimeout(String name, long value);

    void onSnapshot(Snapshot snapshot, Context2 context);

    void onError(DecoderCounters counters);

    void onState(MediaFormat2 format);

    /**
     * time receives the deadline of the calling AnswerTask.
     */
    void onProgress(Snapshot snapshot, int flags, long time);

}
