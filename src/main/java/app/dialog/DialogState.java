package app.dialog;

/** The state an IdleTimer marks: idleExpired is set once five idle minutes have passed. */
public final class DialogState {
    public boolean idleExpired;
}
