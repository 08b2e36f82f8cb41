/*
 * Builds the object held in player, tied to the handler's looper and to the given surface, and
 * offers calls that stop it, release it and pass on/off flags to it. The constructor sets
 * buffering values and track and volume state, and registers a playback logger and a listener. It
 * then replaces any media already held with one item built from videoUri and works out the new
 * position and state before posting them. Errors and notes go out through callbacks.onChoice,
 * flagged true for errors. release runs onReleased at once when r() succeeds, and otherwise hands
 * it to a daemon thread.
 */
package app.ui;

import F.j_2;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Surface;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import app.ui.TagKeys;

import com.google.common.collect.ImmutableList;

public final class VideoPlayer {
    public final String videoName;
    public final ChoiceCallback callbacks;
    public final F.E_2 player;
    public final Handler handler;
    public String statusLabel = "unknown";
    public boolean started;
    public int errorCount;
    public volatile boolean stopped;
    public boolean looping;
    public boolean releasing;
    public boolean releaseFailed;
    public volatile Set pendingCallbacks = Collections.EMPTY_SET;

    /**
     * Order matters here. Each write to the builder follows a call given !builder.s, and builder.s
     * becomes true only after the last write, so new builder settings belong above that point.
     * Once player exists, the later steps tune it, attach the logger and the listener, then clear
     * held media and load one item; videoUri may be null.
     */
    public VideoPlayer(Context context, Handler handler, Surface surface, Uri videoUri, int rotationDegrees, String videoName, boolean decoderNameNeeded, ControlListener callback, ChoiceCallback callbacks) {
        this.handler = handler;
        this.videoName = videoName;
        this.callbacks = callbacks;
        // True only below API 27 when rotationDegrees is an odd number of quarter turns: 90 and
        // 270 give true, while 0 and 180 give false.
        boolean rotatedBeforeApi27 = Build.VERSION.SDK_INT < 27 && rotationDegrees % 180 != 0;
        RendererFactory rendererFactory = new RendererFactory(this, context, decoderNameNeeded, callback, rotatedBeforeApi27);
        rendererFactory.prepared = true;
        F.p_2 builder = new F.p_2(context, rendererFactory);
        Looper looper = handler.getLooper();
        B.a_2.i(!builder.s);
        looper.getClass();
        builder.h = looper;
        // Validate the buffer durations before building the load control
        j_2.a(500, 0, "bufferForPlaybackMs", "0");
        j_2.a(1000, 0, "bufferForPlaybackAfterRebufferMs", "0");
        j_2.a(5000, 500, "minBufferMs", "bufferForPlaybackMs");
        j_2.a(5000, 1000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        j_2.a(15000, 5000, "maxBufferMs", "minBufferMs");
        P.e_2 allocator = new P.e_2();
        // The four durations repeat the values checked pairwise above under the names minBufferMs
        // 5000, maxBufferMs 15000, bufferForPlaybackMs 500 and bufferForPlaybackAfterRebufferMs
        // 1000. Changing one means changing it in both places.
        j_2 loadControl = new j_2(allocator, 5000, 15000, 500, 1000, 12582912);
        B.a_2.i(!builder.s);
        builder.f = new F.n(0, loadControl);
        B.a_2.i(!builder.s);
        builder.s = true;
        this.player = new F.E_2(builder);

        this.player.A();
        O.l_2 trackSelectionParameters = ((O.s_2) this.player.j).g();
        trackSelectionParameters.getClass();
        O.k_2 parametersBuilder = new O.k_2(trackSelectionParameters);
        parametersBuilder.b(1, true);
        // b(1, true) and v(0.0f) match what setMuted(false) passes, so the player starts in the
        // state that call leaves.
        this.player.t(new O.l_2(parametersBuilder));
        this.player.v(0.0f);
        B.q_2 listeners = this.player.m;
        this.player.A();
        // Message 11 and event 8 are sent only when D is not already 1.
        if (this.player.D != 1) {
            this.player.D = 1;
            B.E_2 internalHandler = this.player.l.m;
            internalHandler.getClass();
            B.D_2 message = B.E_2.b();
            message.a = internalHandler.a.obtainMessage(11, 1, 0);
            message.b();
            listeners.c(8, new A.c_2(2));
            this.player.w();
            listeners.b();
        }
        this.player.A();
        this.player.u(surface);
        // Passes 0 for both sizes when surface is null and −1 otherwise.
        int surfaceSize = surface == null ? 0 : -1;
        this.player.q(surfaceSize, surfaceSize);
        this.player.A();
        this.player.P = 1;
        this.player.s(2, 4, 1);

        VideoPlaybackLogger playbackLogger = new VideoPlaybackLogger(this, videoName, callback, decoderNameNeeded);
        G.i_2 analyticsCollector = this.player.s;
        analyticsCollector.getClass();
        analyticsCollector.f.a(playbackLogger);

        VideoPlayerListener playerListener = new VideoPlayerListener(this, videoName, callback, decoderNameNeeded);
        this.player.m.a(playerListener);
        T.s_2 clippingBuilder = new T.s_2();
        List emptyList = Collections.EMPTY_LIST;
        ImmutableList emptyConfigs = ImmutableList.of();
        y.t_2 liveBuilder = new y.t_2();
        y.w_2 requestMetadata = y.w_2.a;
        // A null videoUri builds no local configuration, and the item gets null in its place. The
        // long argument equals Long.MIN_VALUE + 1, the same constant used later in this
        // constructor and in stopPlayback.
        y.v_2 localConfiguration = videoUri != null ? new y.v_2(videoUri, null, null, emptyList, emptyConfigs, -9223372036854775807L) : null;
        ImmutableList mediaItems = ImmutableList.of(new y.y_2("", new y.s_2(clippingBuilder), localConfiguration, new y.u_2(liveBuilder), y.B_2.B, requestMetadata));
        this.player.A();
        ArrayList mediaSources = new ArrayList();
        for (int i = 0; i < mediaItems.size(); i++) {
            mediaSources.add(this.player.r.d((y.y_2) mediaItems.get(i)));
        }
        this.player.A();
        this.player.l(this.player.a0);
        this.player.i();
        this.player.E++;
        // Existing entries in p are removed from last to first, then the shuffle order is rebuilt
        // without them.
        if (!this.player.p.isEmpty()) {
            int size = this.player.p.size();
            for (int index = size - 1; index >= 0; index--) {
                this.player.p.remove(index);
            }
            M.d0_2 shuffleOrder = this.player.J;
            int[] order = shuffleOrder.b;
            // Drops every entry in [0, size), shifts the other non-negative ones down by size and
            // copies negative ones unchanged, keeping order. For example, [2, 0, 3, 1] with size 2
            // becomes [0, 1]. The array length assumes exactly size entries fall in that range.
            int[] newOrder = new int[order.length - size];
            int removed = 0;
            for (int position = 0; position < order.length; position++) {
                int value = order[position];
                if (value < 0 || value >= size) {
                    int target = position - removed;
                    if (value >= 0) {
                        value -= size;
                    }
                    newOrder[target] = value;
                } else {
                    removed++;
                }
            }
            // The new Random is seeded from the old one's next long rather than from a fresh seed.
            this.player.J = new M.d0_2(newOrder, new Random(shuffleOrder.a.nextLong()));
        }
        ArrayList holders = new ArrayList();
        for (int i = 0; i < mediaSources.size(); i++) {
            F.d0_2 holder = new F.d0_2((M.a_2) mediaSources.get(i), this.player.q);
            holders.add(holder);
            // Each holder goes in at index i, so p keeps the order of mediaSources, and the
            // shuffle order is then grown by holders.size().
            this.player.p.add(i, new F.D_2(holder.b, holder.a));
        }
        this.player.J = this.player.J.a(holders.size());
        F.l0_2 timeline = new F.l0_2(this.player.p, this.player.J);
        if (!timeline.p() && -1 >= timeline.d) {
            throw new y.p_2();
        }
        int windowIndex = timeline.a(false);
        F.f0_2 oldInfo = this.player.a0;
        Pair pair = null;
        if (timeline.p()) {
            this.player.b0 = windowIndex;
            this.player.c0 = 0L;
        } else {
            int index;
            long position;
            // An index inside the timeline starts at Long.MIN_VALUE + 1 passed through H.
            // Otherwise the first index from a(false) is used, with the position taken from its
            // window's k field.
            if (windowIndex != -1 && windowIndex < timeline.d) {
                index = windowIndex;
                position = -9223372036854775807L;
            } else {
                index = timeline.a(false);
                y.N_2 window = (y.N_2) this.player.b;
                timeline.m(index, window, 0L);
                position = B.J_2.P(window.k);
            }
            pair = timeline.i((y.N_2) this.player.b, this.player.o, index, B.J_2.H(position));
        }
        B.a_2.c(timeline.p() || pair != null);
        y.O_2 oldTimeline = oldInfo.a;
        long oldPosition = this.player.e(oldInfo);
        F.f0_2 newInfo = oldInfo.i(timeline);
        // Breaking out of this block keeps newInfo as i(timeline) returned it; that is the
        // same-window case. An empty timeline takes the placeholder at c0. A new period or an
        // earlier position restarts with zero remaining, and a new period also gets empty track
        // data. The same position recomputes the duration, and a later position shortens what
        // remains.
        positionUpdate: {
            if (timeline.p()) {
                M.B_2 placeholder = F.f0_2.u;
                long position = B.J_2.H(this.player.c0);
                newInfo = newInfo.d(placeholder, position, position, position, 0L, M.i0_2.d, this.player.c, ImmutableList.of()).c(placeholder);
                newInfo.q = newInfo.s;
            } else {
                Object oldPeriodUid = newInfo.b.a;
                boolean samePeriod = oldPeriodUid.equals(pair.first);
                M.B_2 periodId = !samePeriod ? new M.B_2(pair.first) : newInfo.b;
                long newPosition = (Long) pair.second;
                long oldContentPosition = B.J_2.H(oldPosition);
                if (!oldTimeline.p()) {
                    oldContentPosition -= oldTimeline.g(oldPeriodUid, this.player.o).e;
                }
                if (samePeriod && newPosition >= oldContentPosition) {
                    if (newPosition == oldContentPosition) {
                        int loadingIndex = timeline.b(newInfo.k.a);
                        if (loadingIndex != -1) {
                            y.M_2 loadingPeriod = this.player.o;
                            timeline.f(loadingIndex, loadingPeriod, false);
                            int loadingWindow = loadingPeriod.c;
                            Object periodUid = periodId.a;
                            y.M_2 playingPeriod = this.player.o;
                            timeline.g(periodUid, playingPeriod);
                            // Nothing to update while loading stays in the same window
                            if (loadingWindow == playingPeriod.c) {
                                break positionUpdate;
                            }
                        }
                        timeline.g(periodId.a, this.player.o);
                        long duration = periodId.b() ? this.player.o.a(periodId.b, periodId.c) : this.player.o.d;
                        newInfo = newInfo.d(periodId, newInfo.s, newInfo.s, newInfo.d, duration - newInfo.s, newInfo.h, newInfo.i, newInfo.j).c(periodId);
                        newInfo.q = duration;
                    } else {
                        B.a_2.i(!periodId.b());
                        // Remaining shrinks by how far the position moved but not below 0: r =
                        // 3000 and a move of 1000 leave 2000, while a move of 4000 leaves 0. When
                        // k equals b, the buffered position becomes newPosition + remaining.
                        long remaining = Math.max(0L, newInfo.r - (newPosition - oldContentPosition));
                        long bufferedPosition = newInfo.q;
                        if (newInfo.k.equals(newInfo.b)) {
                            bufferedPosition = newPosition + remaining;
                        }
                        newInfo = newInfo.d(periodId, newPosition, newPosition, newPosition, remaining, newInfo.h, newInfo.i, newInfo.j);
                        newInfo.q = bufferedPosition;
                    }
                } else {
                    B.a_2.i(!periodId.b());
                    M.i0_2 trackGroups = !samePeriod ? M.i0_2.d : newInfo.h;
                    O.w_2 selectorResult = !samePeriod ? this.player.c : newInfo.i;
                    List metadata;
                    if (!samePeriod) {
                        metadata = ImmutableList.of();
                    } else {
                        metadata = newInfo.j;
                    }
                    newInfo = newInfo.d(periodId, newPosition, newPosition, newPosition, 0L, trackGroups, selectorResult, metadata).c(periodId);
                    newInfo.q = newPosition;
                }
            }
        }
        int state = newInfo.e;
        // A state of 1 is kept, and so is any state when windowIndex is −1. Otherwise it becomes 2
        // for a non-empty timeline with windowIndex in range, and 4 in every other case.
        if (windowIndex != -1 && state != 1) {
            if (!timeline.p() && windowIndex < timeline.d) {
                state = 2;
            } else {
                state = 4;
            }
        }
        F.f0_2 finalInfo = F.E_2.p(newInfo, state);
        F.L_2 internalPlayer = this.player.l;
        long startPosition = B.J_2.H(-9223372036854775807L);
        M.d0_2 currentShuffleOrder = this.player.J;
        // Message 17 is posted before y receives finalInfo. y's third argument is true only when
        // the uid in a0.b differs from finalInfo's and a0's timeline gives false from p().
        internalPlayer.m.a(17, new F.I_2(holders, currentShuffleOrder, windowIndex, startPosition)).b();
        this.player.y(finalInfo, 0, !this.player.a0.b.a.equals(finalInfo.b.a) && !this.player.a0.a.p(), 4, this.player.j(finalInfo));
    }

    /**
     * Changes format only when all three match: API level 31, the manufacturer compared without
     * case, and this exact codec name. Then max-width and max-height are removed and true is
     * returned. Otherwise format is untouched and false is returned.
     */
    public static boolean applyDecoderWorkaround(MediaFormat format, String codecName) {
        if (Build.VERSION.SDK_INT == 31 && "Sony".equalsIgnoreCase(Build.MANUFACTURER) && "OMX.MTK.VIDEO.DECODER.HEVC".equals(codecName)) {
            format.removeKey("max-width");
            format.removeKey("max-height");
            return true;
        }
        return false;
    }

    /**
     * Builds the message from action followed by a description of ex and passes true to onChoice.
     * logMessage passes detail as is with false, and that flag is the only difference between the
     * two.
     */
    public final void logError(String event, String action, Exception ex) {
        String message = TagKeys.join(action, " ").append(DiagnosticLog2.describeThrowable(ex)).toString();
        callbacks.onChoice(event, message, true);
    }

    public final void logMessage(String event, String detail) {
        callbacks.onChoice(event, detail, false);
    }

    /**
     * Acts only when e of the current info is 1 and returns unchanged otherwise. The new info
     * takes 4 for an empty timeline and 2 otherwise, and E is raised before message 29 is posted.
     */
    public final void stopPlayback() {
        F.E_2 exoPlayer = this.player;
        exoPlayer.A();
        F.f0_2 playbackInfo = exoPlayer.a0;
        if (playbackInfo.e != 1) {
            return;
        }
        F.f0_2 cleared = playbackInfo.f(null);
        F.f0_2 updated = F.E_2.p(cleared, cleared.a.p() ? 4 : 2);
        exoPlayer.E++;
        B.E_2 internalHandler = exoPlayer.l.m;
        internalHandler.getClass();
        B.D_2 message = B.E_2.b();
        message.a = internalHandler.a.obtainMessage(29);
        message.b();
        exoPlayer.y(updated, 1, false, 5, -9223372036854775807L);
    }

    /**
     * releasing is set and the thread is read before r() runs. If r() throws a RuntimeException,
     * the failure is logged and onReleased goes to a daemon thread, which does not keep the JVM
     * alive, instead of running here. This method only ever sets releaseFailed to true, so after
     * one failure later calls also take the background path.
     */
    public final void release(Runnable onReleased) {
        String event = this.videoName;
        this.releasing = true;
        F.E_2 exoPlayer = this.player;
        Thread mainThread = exoPlayer.l.o.getThread();
        try {
            exoPlayer.r();
        } catch (RuntimeException e) {
            this.releaseFailed = true;
            logError("wallpaper.video.release_failed", TagKeys.join(event, " ").append(Formats.describeFailure(e)).toString(), e);
        }
        if (!this.releaseFailed) {
            onReleased.run();
        } else {
            logMessage("wallpaper.video.release_pending", event + " reason=awaiting_decoder_thread");
            VideoReleaseRunnable releaseTask = new VideoReleaseRunnable(this, onReleased, 0);
            Thread thread = new Thread(new TaskRunnable2(mainThread, releaseTask, 9), "QuietTV-codec-retirement");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Passes the inverse of enabled, so true sends false to x(1, …).
     */
    public final void setVideoTrackEnabled(boolean enabled) {
        F.E_2 exoPlayer = this.player;
        exoPlayer.A();
        exoPlayer.x(1, !enabled);
    }

    /**
     * audible true gives volume 1 and false gives 0, so setMuted(true) makes the player audible.
     */
    public final void setMuted(boolean audible) {
        float volume;
        if (audible) {
            volume = 1.0f;
        } else {
            volume = 0.0f;
        }
        F.E_2 exoPlayer = this.player;
        exoPlayer.v(volume);
        y.d_2 audioAttributes = y.d_2.b;
        B.q_2 trackGroups = exoPlayer.m;
        exoPlayer.A();
        // The whole block is skipped when Y is true. Attributes are stored and sent through s(1,
        // 3, …) only when they differ from S, so repeat calls send just message 31, with 1 for
        // audible and 0 otherwise.
        if (!exoPlayer.Y) {
            if (!Objects.equals(exoPlayer.S, audioAttributes)) {
                exoPlayer.S = audioAttributes;
                exoPlayer.s(1, 3, audioAttributes);
                trackGroups.c(20, new A.c_2(4));
            }
            F.L_2 internalPlayer = exoPlayer.l;
            y.d_2 audioAttributesParam = exoPlayer.S;
            B.E_2 internalHandler = internalPlayer.m;
            internalHandler.getClass();
            B.D_2 message = B.E_2.b();
            message.a = internalHandler.a.obtainMessage(31, audible ? 1 : 0, 0, audioAttributesParam);
            message.b();
            trackGroups.b();
        }
        exoPlayer.A();
        O.s_2 defaultTrackSelector = (O.s_2) exoPlayer.j;
        O.l_2 trackSelectionParameters = defaultTrackSelector.g();
        trackSelectionParameters.getClass();
        O.k_2 parametersBuilder = new O.k_2(trackSelectionParameters);
        // With audible false this is the constructor's b(1, true).
        parametersBuilder.b(1, !audible);
        exoPlayer.t(new O.l_2(parametersBuilder));
    }
}
