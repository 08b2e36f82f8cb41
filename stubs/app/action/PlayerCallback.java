package app.action;

/**
 * Stand-in for the player's internal component listener, under the app's name: it knows the
 * player it reports for.
 */
public class PlayerCallback {
    public PlayerCore player;
}
