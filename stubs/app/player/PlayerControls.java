package app.player;

/**
 * Stand-in for media3's Player.Listener as the app's renamed event classes call it: each
 * callback does nothing unless a listener overrides it (as in the library).
 */
public interface PlayerControls {
    /** onVolumeChanged */
    default void setRatio(float volume) {}

    /** onPlaybackParametersChanged */
    default void applyState(Object parameters) {}

    /** onSurfaceSizeChanged */
    default void setRange(int width, int height) {}

    /** onMetadata */
    default void setItem(ItemHolder item) {}

    /** onAudioSessionIdChanged */
    default void setVolume(int value) {}

    /** onIsLoadingChanged */
    default void setEnabled(boolean enabled) {}

    /** onPlayWhenReadyChanged */
    default void setLabel(Object value, boolean flag) {}

    /** onPlaybackStateChanged */
    default void setHint(Object value) {}

    /** onPlayerStateChanged */
    default void setOption(Object value, boolean flag) {}

    /** onPlaybackSuppressionReasonChanged */
    default void setCount(int count) {}

    /** onIsPlayingChanged */
    default void setValue(boolean playing) {}

    /** onPlayerErrorChanged */
    default void setLevel(Object error) {}

    /** onPlayerError */
    default void setModeLabel(Object error) {}

    /** onPlaybackParametersChanged with the mode value */
    default void setMode(Object mode) {}

    /** onTracksChanged */
    default void setSelection(Object selection) {}

    /** onPositionDiscontinuity */
    default void bind(int reason, ArgHolder oldPosition, ArgHolder newPosition) {}

    /** onRepeatModeChanged */
    default void setIndex(int value) {}

    /** onTimelineChanged */
    default void setHost(PlayerHost timeline, int reason) {}
}
