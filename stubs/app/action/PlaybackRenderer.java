package app.action;

/**
 * Stand-in for media3's Renderer, under the app's name: one renderer of the player, known by the
 * track type it renders (1 audio, 2 video, 3 text, 5 metadata, 6 camera motion, 4 image).
 */
public interface PlaybackRenderer {
    int getTrackType();
}
