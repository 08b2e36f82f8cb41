package app.input;

/** Stand-in for media3's VideoFrameProcessor listener, under the app's name, that a VideoSink reports to. */
public interface KeyListener {
}
