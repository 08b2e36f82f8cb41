package app.dialog;

/**
 * Stand-in for media3's AudioOffloadSupportProvider default, under the app's name
 * (PlayerState.mKeyboard): offload is never offered by the stand-in player.
 */
public final class NameUpdateTask {
    public static final NameUpdateTask defaultInstance = new NameUpdateTask();
}
