package app.action;

/** The app's name for the Player when the analytics tracker asks it for its current timeline. */
public abstract class PlaybackEngine extends PlayerController {
    public abstract app.model.Timeline getCurrentState();
}
