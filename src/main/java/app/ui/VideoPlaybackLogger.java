/*
 * Listens to player session callbacks and turns three of them into log lines: the input format,
 * the chosen decoder and the decoder counters; the remaining callbacks do nothing. Each line
 * starts with logTag and is written through the player's logMessage under a wallpaper.video key.
 * When a decoder is reported it also stores its name and mode on the player and passes a computed
 * flag to the fallback listener's onVisibilityChanged.
 */
package app.ui;

import app.action.DecoderCounters;
import app.dispatch.SessionListener;
import app.dispatch.Snapshot;
import app.io.DisplayInfo;
import app.load.LoadInfo;
import app.player.ItemHolder;
import app.media.MediaFormat2;
import app.player.PlayerError;
import app.source.Context2;

public final class VideoPlaybackLogger implements SessionListener {
    public final VideoPlayer playback;
    public final String logTag;
    public final ControlListener fallback;
    /**
     * When true, the flag passed to fallback is always false.
     */
    public final boolean strict;

    public VideoPlaybackLogger(VideoPlayer playback, String logTag,
                                     ControlListener fallback,
                                     boolean strict) {
        this.playback = playback;
        this.logTag = logTag;
        this.fallback = fallback;
        this.strict = strict;
    }

    @Override
    public void onOpen(PlayerError message) {
    }

    @Override
    public void onClose(ItemHolder error) {
    }

    @Override
    public void onBind(LoadInfo loadEvent, DisplayInfo mediaLoad) {
    }

    @Override
    public void onMessage(Context2 state) {
    }

    @Override
    public void onState(MediaFormat2 format) {
        // Mime type and codecs go through the sanitizing helpers before logging; the numeric
        // fields are logged as they are.
        String detail = logTag + " mime=" + Formats.sanitizeAgent(format.mimeType)
                + " codecs=" + Formats.sanitizeToken(format.codecs)
                + " size=" + format.width + "x" + format.height
                + " fps=" + format.frameRate
                + " averageBitrate=" + format.averageBitrate
                + " peakBitrate=" + format.peakBitrate;
        playback.logMessage("wallpaper.video.input_format", detail);
    }

    @Override
    public void onTimeout(String decoderName, long initMs) {
        playback.statusLabel = Formats.sanitizeToken(decoderName);
        // looping becomes true when the decoder name is in pendingCallbacks, and the log then
        // labels the mode software instead of hardware.
        playback.looping = playback.pendingCallbacks.contains(decoderName);
        // True only when strict is off, looping is false and the player is stopped; for example
        // strict=false, looping=false, stopped=true gives true.
        fallback.onVisibilityChanged(
                !strict && !playback.looping && playback.stopped);
        playback.logMessage("wallpaper.video.decoder",
                logTag + " backend=media3 codec=" + playback.statusLabel
                        + " mode=" + (playback.looping ? "software" : "hardware")
                        + " initMs=" + initMs);
    }

    @Override
    public void onSnapshot(Snapshot counters, Context2 elapsedMs) {
    }

    @Override
    public void onCode(int droppedBuffers) {
    }

    @Override
    public void onProgress(Snapshot totalDropped, int consecutiveDrops,
                                 long elapsedMs) {
    }

    @Override
    public void onError(DecoderCounters counters) {
        // The evidence tag marks these numbers as decoder counters rather than presentation
        // counts.
        String detail = logTag + " rendered=" + counters.rendered
                + " dropped=" + counters.dropped
                + " skipped=" + counters.skipped
                + " evidence=decoder_counters_not_presentation";
        playback.logMessage("wallpaper.video.counters", detail);
    }
}
