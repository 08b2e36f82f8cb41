package app.dialog;

/**
 * Stand-in for media3's AudioCapabilities default, under the app's name: the audio sink's
 * default capability holder (PlayerState.mMenu). The platform player decides audio output here.
 */
public final class KeyHandler {
}
