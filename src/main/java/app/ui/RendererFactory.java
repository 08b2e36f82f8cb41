/*
 * Builds the ordered array of playback renderers for a player. It creates video, audio, subtitle,
 * metadata, motion and frame renderers, wiring each one to the handler and listener it takes. The
 * CodecProvider created at construction is shared by the video and audio renderers, while the
 * frame renderer gets its own. The prepared flag, false by default, is read on each call and
 * passed to the video and audio renderers.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.action.Looper2;
import app.action.PlaybackRenderer;
import app.audio.ProcessorStep;
import app.codec.CodecProvider;
import app.codec.FrameRenderer;
import app.core.Logger;
import app.dialog.AudioOutput;
import app.dialog.PlayerState;
import app.dialog.SoundRenderer;
import app.io.DisplayInfo;
import app.metadata.MetadataHandler;
import app.motion.MotionRenderer;
import app.render.VideoRendererConfig;
import app.storage.AtomicFile2;
import app.text.SubtitleRenderer;

import java.util.ArrayList;

public final class RendererFactory {
    public final VideoPlayer config;
    public final boolean useExtensions;
    public final ControlListener eventLogger;
    public final boolean allowFallback;
    public final Context context;
    public final CodecProvider meter;
    public boolean prepared;

    public RendererFactory(VideoPlayer config, Context context, boolean useExtensions, ControlListener eventLogger, boolean allowFallback) {
        this.config = config;
        this.useExtensions = useExtensions;
        this.eventLogger = eventLogger;
        this.allowFallback = allowFallback;
        this.context = context;
        this.meter = new CodecProvider(context);
    }

    /**
     * Returns a new array on each call, and the entries keep the order in which they are added
     * below.
     */
    public final PlaybackRenderer[] createRenderers(Handler handler, Looper2 videoListener, Looper2 audioListener, Looper2 textOutput, Looper2 metadataOutput) {
        ArrayList renderers = new ArrayList();
        boolean prepared = this.prepared;
        Context context = this.context;
        VideoRendererConfig videoConfig = new VideoRendererConfig(context);
        CodecProvider provider = this.meter;
        videoConfig.codecProvider = provider;
        videoConfig.enabled = prepared;
        videoConfig.handler = handler;
        videoConfig.listener = videoListener;
        videoConfig.timeoutMs = 5000L;
        renderers.add(new VideoCodecRenderer(this, videoConfig));

        PlayerState state = new PlayerState(context);
        // The new state must not already be ready. The check runs before ready is set to true.
        Logger.verify(!state.ready);
        state.ready = true;
        // Defaults fill only the fields the constructor left null: an empty processor chain and a
        // DisplayInfo built with 10.
        if (state.latch == null) {
            state.latch = new AtomicFile2(new ProcessorStep[0]);
        }

        if (state.label == null) {
            state.label = new DisplayInfo(context, 10);
        }

        AudioOutput output = new AudioOutput(state);
        renderers.add(new SoundRenderer(this.context, provider, this.prepared, handler, audioListener, output));
        // The subtitle and metadata renderers are tied to the handler's looper.
        Looper textLooper = handler.getLooper();
        renderers.add(new SubtitleRenderer(textOutput, textLooper));
        Looper metadataLooper = handler.getLooper();
        renderers.add(new MetadataHandler(metadataOutput, metadataLooper));
        renderers.add(new MetadataHandler(metadataOutput, metadataLooper));
        renderers.add(new MotionRenderer());
        // The frame renderer gets a separate CodecProvider rather than the shared meter.
        CodecProvider frameProvider = new CodecProvider(context);
        renderers.add(new FrameRenderer(frameProvider));
        return (PlaybackRenderer[]) renderers.toArray(new PlaybackRenderer[0]);
    }
}
