/*
 * Subclasses a renderer and adjusts three of its parent's codec steps, using settings read from
 * its RendererFactory owner. It clears the rotation of the produced MediaFormat when allowFallback
 * is set. It reorders the decoder list and publishes the names of decoders with the h flag to the
 * owner's VideoPlayer. It logs whenever VideoPlayer.applyDecoderWorkaround reports a change while
 * the codec is configured.
 */
package app.ui;

import R.j_2;

import android.media.MediaCrypto;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 自定义视频解码渲染器：可清除输出格式中的旋转角度，并重新排列候选解码器。
 */
public final class VideoCodecRenderer extends j_2 {
    public final RendererFactory owner;

    public VideoCodecRenderer(RendererFactory owner, R.h_2 context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public final MediaFormat C0(
        y.o_2 format,
        String codecMimeType,
        C.j_2 codecMaxValues,
        float codecOperatingRate,
        boolean deviceNeedsDrmKeysToConfigureCodecWorkaround,
        int tunnelingAudioSessionId) {
        MediaFormat mediaFormat = super.C0(
            format,
            codecMimeType,
            codecMaxValues,
            codecOperatingRate,
            deviceNeedsDrmKeysToConfigureCodecWorkaround,
            tunnelingAudioSessionId);
        // Rotation is forced to 0 only when allowFallback is set; otherwise the parent's value
        // stays.
        if (owner.allowFallback) {
            mediaFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
        }
        return mediaFormat;
    }

    @Override
    public final ArrayList<K.p_2> N(
        K.j_2 mediaCodecSelector,
        y.o_2 m0,
        boolean requiresSecureDecoder) throws K.v_2 {
        ArrayList<K.p_2> decoders = super.N(mediaCodecSelector, m0, requiresSecureDecoder);
        boolean useExtensions = owner.useExtensions;
        // 支持该格式的解码器在前，已标记的解码器其次，其余在后；
        // useExtensions 为 true 时只保留已标记的解码器
        ArrayList<K.p_2> ordered = new ArrayList<>();
        ArrayList<K.p_2> flagged = new ArrayList<>();
        ArrayList<K.p_2> remaining = new ArrayList<>();
        // Each group keeps the parent's order. For example, with useExtensions false, [A, B, C]
        // where only B has h and only C passes e(m0) becomes [C, B, A]; with useExtensions true it
        // becomes [B].
        for (K.p_2 decoderInfo : decoders) {
            if (decoderInfo.h) {
                flagged.add(decoderInfo);
                continue;
            }
            if (!useExtensions) {
                if (decoderInfo.e(m0)) {
                    ordered.add(decoderInfo);
                    continue;
                }
                remaining.add(decoderInfo);
            }
        }
        ordered.addAll(flagged);
        ordered.addAll(remaining);
        decoders = ordered;
        HashSet<String> primaries = new HashSet<>();
        for (K.p_2 decoderInfo : decoders) {
            if (decoderInfo.h) {
                primaries.add(decoderInfo.a);
            }
        }
        owner.config.pendingCallbacks = primaries;
        // stopped is true whenever at least one decoder has h.
        owner.config.stopped = !primaries.isEmpty();
        // True only when flagged decoders exist but an unflagged decoder that passed e(m0) took
        // first place. With useExtensions set, this is always false.
        boolean primaryUnavailable = !owner.useExtensions && owner.config.stopped
            && !decoders.isEmpty() && !decoders.get(0).h;
        owner.eventLogger.onVisibilityChanged(primaryUnavailable);
        return decoders;
    }

    @Override
    public final G.h_2 P(
        K.p_2 codecInfo,
        y.o_2 format,
        MediaCrypto crypto,
        float codecOperatingRate) {
        VideoPlayer current = owner.config;
        G.h_2 configuration = super.P(codecInfo, format, crypto, codecOperatingRate);
        MediaFormat mediaFormat = (MediaFormat) configuration.b;
        String codecName = codecInfo.a;
        // A log line is written only when applyDecoderWorkaround returns true; the parent's
        // configuration object is returned either way.
        if (VideoPlayer.applyDecoderWorkaround(mediaFormat, codecName)) {
            current.logMessage(
                "wallpaper.video.codec_workaround",
                current.videoName
                    + " codec=" + codecName
                    + " adaptive=false reason=sony_mtk_hevc_fixed_size");
        }
        return configuration;
    }
}
