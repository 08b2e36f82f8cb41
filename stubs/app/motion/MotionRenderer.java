package app.motion;

/** Stand-in for media3's CameraMotionRenderer, under the app's name (track type 6). */
public final class MotionRenderer implements app.action.PlaybackRenderer {
    @Override public int getTrackType() {
        return 6;
    }
}
