/*
 * Reports the owner's video player events back to the wallpaper code: a(G_2) logs a failure in
 * detail, then either flags a failed release, calls callback.onShow, or passes a numeric
 * visibility class to callback.setVisibility. The listener shares state with its VideoPlayer
 * owner, reading releasing, started, stopped and looping and writing releaseFailed, started and
 * errorCount. n() marks playback as started and hides the callback, w(int) and j(...) write
 * playback and loop log lines, and b(Z_2) forwards three values to callback.onProgress. Each
 * remaining override has an empty body.
 */
package app.ui;

import android.media.MediaCodec;
import android.os.Build;

import A.d_2;
import F.E_2;
import F.M_2;
import F.m_2;
import K.o_2;
import K.q_2;
import y.B_2;
import y.D_2;
import y.G_2;
import y.H_2;
import y.I_2;
import y.J_2;
import y.K_2;
import y.T_2;
import y.V_2;
import y.Z_2;
import y.y_2;

import java.util.List;

public final class VideoPlayerListener implements J_2 {

    public final VideoPlayer owner;
    public final String logTag;
    public final ControlListener callback;
    /**
     * When true the onShow branch in a(G_2) is never taken, so every error outside release ends in
     * callback.setVisibility.
     */
    public final boolean allowFallback;

    public VideoPlayerListener(
        VideoPlayer owner, String logTag, ControlListener callback, boolean allowFallback
    ) {
        this.owner = owner;
        this.logTag = logTag;
        this.callback = callback;
        this.allowFallback = allowFallback;
    }

    /**
     * The stage label checks releasing before started, so an error raised during release reads
     * stage=release even after playback began; the cause chain is logged next, then one outcome is
     * picked.
     */
    @Override
    public void a(G_2 error) {
        owner.player.A();
        owner.logError("wallpaper.video.player_error", logTag
            + " backend=media3 stage=" + (owner.releasing ? "release" : owner.started ? "playback" : "prepare")
            + " codec=" + owner.statusLabel
            + " error=" + Formats.sanitizeToken(errorCodeName(error.f))
            + " code=" + error.f
            + " state=" + owner.player.a0.e
            + " positionMs=" + owner.player.i()
            + " " + Formats.describeFailure(error), error
        );
        // cause is the depth in the chain and the loop visits at most six throwables, depths 0 to
        // 5; an error wrapping two causes can yield lines tagged cause=0, 1 and 2.
        int cause = 0;
        for (Throwable current = error; current != null && cause < 6; cause++, current = current.getCause()) {
            StringBuilder detail = new StringBuilder();
            // A throwable can match more than one type check; their fragments join into a single
            // log line, each starting with a space.
            if (current instanceof M_2) {
                detail.append(" timeoutOperation=").append(((M_2) current).f);
            }
            if (current instanceof q_2) {
                q_2 decoder = (q_2) current;
                detail.append(" decoderInit=true").append(" codec=")
                    .append(Formats.sanitizeToken(decoder.h == null ? null : decoder.h.a))
                    .append(" mime=").append(Formats.sanitizeAgent(decoder.f))
                    .append(" secureRequired=").append(decoder.g)
                    .append(" diagnostic=").append(Formats.sanitizeToken(decoder.i));
                q_2 fallback = decoder.j;
                if (fallback != null) {
                    detail.append(" fallbackCodec=").append(Formats.sanitizeToken(fallback.h == null ? null : fallback.h.a))
                        .append(" fallbackDiagnostic=")
                        .append(Formats.sanitizeToken(fallback.i));
                }
            }
            if (current instanceof o_2) {
                o_2 decoder = (o_2) current;
                detail.append(" codec=").append(Formats.sanitizeToken(decoder.f == null ? null : decoder.f.a))
                    .append(" codecError=").append(decoder.h)
                    .append(" diagnostic=").append(Formats.sanitizeToken(decoder.g));
                // The R.f_2 subtype adds its i field to the same line.
                if (decoder instanceof R.f_2) {
                    detail.append(" surfaceValid=")
                        .append(((R.f_2) decoder).i);
                }
            }
            if (current instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException platform =
                    (MediaCodec.CodecException) current;
                detail.append(" diagnostic=")
                    .append(Formats.sanitizeToken(platform.getDiagnosticInfo()))
                    .append(" recoverable=").append(platform.isRecoverable())
                    .append(" transient=").append(platform.isTransient());
                // The platform code is appended only on API 23 and later; older devices log the
                // other fields without it.
                if (Build.VERSION.SDK_INT >= 23) {
                    detail.append(" platformCode=")
                        .append(DeviceInfo.codecErrorCode(platform));
                }
            }
            // A throwable matching none of the types logs nothing but still advances cause.
            if (detail.length() > 0) {
                owner.logMessage(
                    "wallpaper.video.codec_error",
                    logTag + " cause=" + cause + detail
                );
            }
            // Stops when a throwable reports itself as its own cause, which would otherwise be
            // logged again on each pass until the six-level cap.
            Throwable next = current.getCause();
            if (next == current) {
                break;
            }
        }
        // During release the failure is only recorded in releaseFailed and no callback is
        // notified.
        if (owner.releasing) {
            owner.releaseFailed = true;
            return;
        }
        // onShow replaces setVisibility only when owner.stopped is true, allowFallback and
        // owner.looping are both false, and the error is an m_2 with h == 1 whose k.n starts with
        // "video/" and whose error.f is 4003, 4004 or 4005. Example: 4004 on a video format with
        // stopped true and both flags false calls onShow; the same error with looping true falls
        // through and sets visibility 1.
        boolean fallbackEnabled = owner.stopped;
        boolean secondTry = allowFallback
            || owner.looping;
        if (fallbackEnabled
            && (!secondTry)
            && error instanceof m_2) {
            m_2 rendererError = (m_2) error;
            if (rendererError.h == 1
                && rendererError.k != null
                && rendererError.k.n != null
                && rendererError.k.n.startsWith("video/")) {
                int code = error.f;
                if (code == 4003          // ERROR_CODE_DECODING_FAILED
                    || code == 4004       // ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                    || code == 4005) {    // ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                    callback.onShow();
                    return;
                }
            }
        }
        // Other outcomes map error.f to a visibility class: 1003 gives 4; 2000, 2005 and 2006 give
        // 3; 3003, 3004, 4004 and 4005 give 1; 7000 and 7001 give 5; anything else gives 2, so
        // 4003 reaching here gives 2, as does 2001.
        int errorCode = error.f;
        int visibility;
        if (errorCode == 1003) { // ERROR_CODE_TIMEOUT
            visibility = 4;
        } else if (errorCode == 2000    // ERROR_CODE_IO_UNSPECIFIED
            || errorCode == 2005        // ERROR_CODE_IO_FILE_NOT_FOUND
            || errorCode == 2006) {     // ERROR_CODE_IO_NO_PERMISSION
            visibility = 3;
        } else if (errorCode == 3003              // ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
            || errorCode == 3004                  // ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
            || errorCode == 4004                  // ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
            || errorCode == 4005) {               // ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
            visibility = 1;
        } else if (errorCode == 7000              // ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED
            || errorCode == 7001) {               // ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED
            visibility = 5;
        } else {
            visibility = 2;
        }
        callback.setVisibility(visibility);
    }

    @Override
    public void b(Z_2 size) {
        // Arguments go in the order c, a, b, not in the fields' letter order.
        callback.onProgress(size.c, size.a, size.b);
    }

    @Override
    public void A() {
    }

    @Override
    public void c(int playbackState) {
    }

    @Override
    public void e(y_2 mediaItem, int reason) {
    }

    @Override
    public void f() {
    }

    @Override
    public void h(V_2 timeline) {
    }

    @Override
    public void l(boolean loading) {
    }

    @Override
    public void i(int repeatMode) {
    }

    @Override
    public void o(boolean shuffleModeEnabled) {
    }

    @Override
    public void x(D_2 data) {
    }

    @Override
    public void m(I_2 commandAvailable) {
    }

    @Override
    public void y(d_2 adaptationInfo) {
    }

    @Override
    public void q(List cues) {
    }

    @Override
    public void C(T_2 deviceInfo) {
    }

    @Override
    public void D(B_2 deviceVolume) {
    }

    @Override
    public void E(boolean muted) {
    }

    @Override
    public void v(int value) {
    }

    @Override
    public void u(float speed) {
    }

    @Override
    public void p(H_2 metadata) {
    }

    @Override
    public void t(int deviceVolume, boolean muted) {
    }

    @Override
    public void F(G_2 error) {
    }

    /**
     * Setting started makes later failures log stage=playback rather than prepare.
     */
    @Override
    public void n() {
        owner.started = true;
        callback.hide();
    }

    @Override
    public void r(int playbackState, boolean playWhenReady) {
    }

    /**
     * isPlaying is true only when player.a0.e is 3, player.m() returns true and player.a0.n is 0;
     * otherwise it is false without reading a0.n.
     */
    @Override
    public void w(int state) {
        E_2 player = owner.player;
        boolean playWhenReady = player.m();
        player.A();
        boolean isPlaying;
        if (player.a0.e == 3 && player.m()) {
            player.A();
            isPlaying = player.a0.n == 0;
        } else {
            isPlaying = false;
        }
        player.A();
        owner.logMessage("wallpaper.video.playback", logTag
            + " state=" + state
            + " playWhenReady=" + playWhenReady
            + " isPlaying=" + isPlaying
            + " suppression=" + player.a0.n
            + " positionMs=" + player.i()
        );
    }

    @Override
    public void B(int state, int timeoutMillis) {
    }

    /**
     * Only reason 0 is logged; owner.errorCount is pre-incremented, so the first such event logs
     * count=1, and rendered and dropped read -1 when the player has no counters.
     */
    @Override
    public void j(int reason, K_2 previous, K_2 current) {
        if (reason == 0) {
            owner.player.A();
            app.action.DecoderCounters counts = owner.player.decoderCounters;
            if (counts != null) {
                // take the counters' lock so the values read below are published
                synchronized (counts) {
                }
            }
            owner.logMessage("wallpaper.video.loop", logTag
                + " count=" + (++owner.errorCount)
                + " fromMs=" + previous.f
                + " toMs=" + current.f
                + " rendered=" + (counts == null ? -1 : counts.rendered)
                + " dropped=" + (counts == null ? -1 : counts.dropped)
                + " evidence=player_timeline_transition_and_decoder_counters");
        }
    }

    /**
     * Turns a code into its constant name for the log; unlisted codes at or above 1000000 give
     * "custom error code" and the rest "invalid error code", so 1000001 is custom while 999 is
     * invalid.
     */
    private static String errorCodeName(int code) {
        switch (code) {
            case -100: return "ERROR_CODE_DISCONNECTED";
            case -6: return "ERROR_CODE_NOT_SUPPORTED";
            case -4: return "ERROR_CODE_PERMISSION_DENIED";
            case -3: return "ERROR_CODE_BAD_VALUE";
            case -2: return "ERROR_CODE_INVALID_STATE";
            case -110: return "ERROR_CODE_CONTENT_ALREADY_PLAYING";
            case -109: return "ERROR_CODE_END_OF_PLAYLIST";
            case -108: return "ERROR_CODE_SETUP_REQUIRED";
            case -107: return "ERROR_CODE_SKIP_LIMIT_REACHED";
            case -106: return "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
            case -105: return "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
            case -104: return "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
            case -103: return "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
            case -102: return "ERROR_CODE_AUTHENTICATION_EXPIRED";
            case 1000: return "ERROR_CODE_UNSPECIFIED";
            case 1001: return "ERROR_CODE_REMOTE_ERROR";
            case 1002: return "ERROR_CODE_BEHIND_LIVE_WINDOW";
            case 1003: return "ERROR_CODE_TIMEOUT";
            case 1004: return "ERROR_CODE_FAILED_RUNTIME_CHECK";
            case 2000: return "ERROR_CODE_IO_UNSPECIFIED";
            case 2001: return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case 2002: return "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
            case 2003: return "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
            case 2004: return "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case 2005: return "ERROR_CODE_IO_FILE_NOT_FOUND";
            case 2006: return "ERROR_CODE_IO_NO_PERMISSION";
            case 2007: return "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
            case 2008: return "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
            case 3001: return "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
            case 3002: return "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
            case 3003: return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
            case 3004: return "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
            case 4001: return "ERROR_CODE_DECODER_INIT_FAILED";
            case 4002: return "ERROR_CODE_DECODER_QUERY_FAILED";
            case 4003: return "ERROR_CODE_DECODING_FAILED";
            case 4004: return "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
            case 4005: return "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
            case 4006: return "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
            case 5001: return "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
            case 5002: return "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
            case 5003: return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
            case 5004: return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
            case 6000: return "ERROR_CODE_DRM_UNSPECIFIED";
            case 6001: return "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
            case 6002: return "ERROR_CODE_DRM_PROVISIONING_FAILED";
            case 6003: return "ERROR_CODE_DRM_CONTENT_ERROR";
            case 6004: return "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
            case 6005: return "ERROR_CODE_DRM_DISALLOWED_OPERATION";
            case 6006: return "ERROR_CODE_DRM_SYSTEM_ERROR";
            case 6007: return "ERROR_CODE_DRM_DEVICE_REVOKED";
            case 6008: return "ERROR_CODE_DRM_LICENSE_EXPIRED";
            case 7000: return "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
            case 7001: return "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
            default: return code >= 1000000 ? "custom error code" : "invalid error code";
        }
    }

}
