package app.player;

/** Stand-in for media3's Timeline, under the app's name as Player.Listener receives it. */
public class PlayerHost {
}
