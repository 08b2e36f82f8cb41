package app.event;

/**
 * Stand-in for a media3 Player.Listener event lambda, under the app's name: kind 6 is "rendered
 * first frame", delivered to Player.Listener (y.J_2) as n().
 */
public final class EventMessage implements app.core.ListenerEvent {
    public final int kind;

    public EventMessage(int kind) {
        this.kind = kind;
    }

    @Override public void accept2(Object listener) {
        if (kind == 6 && listener instanceof y.J_2) ((y.J_2) listener).n();
    }
}
