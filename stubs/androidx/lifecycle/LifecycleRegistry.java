package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for lifecycle-runtime's LifecycleRegistry (Google's repository is not reachable here).
 * It keeps the owner's current state and, on each event, brings every observer up or down to
 * that state one step at a time, in the order the observers were added.
 */
public class LifecycleRegistry extends Lifecycle {

    private final LifecycleOwner owner;
    private final Map<LifecycleObserver, Entry> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    private static final class Entry {
        final LifecycleEventObserver observer;
        State state;

        Entry(LifecycleEventObserver observer, State state) {
            this.observer = observer;
            this.state = state;
        }
    }

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observers.containsKey(observer)) return;
        Entry entry = new Entry(Lifecycling.lifecycleEventObserver(observer),
                state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        observers.put(observer, entry);
        // A late observer is walked up to the owner's state at once.
        sync(entry);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /** Moves to the state that follows the event and tells every observer. */
    public void handleLifecycleEvent(Event event) {
        state = event.getTargetState();
        for (Entry entry : new ArrayList<>(observers.values())) {
            sync(entry);
        }
    }

    private void sync(Entry entry) {
        while (entry.state.compareTo(state) < 0 && observers.containsValue(entry)) {
            Event up = Event.upFrom(entry.state);
            if (up == null) break;
            entry.state = up.getTargetState();
            entry.observer.onStateChanged(owner, up);
        }
        while (entry.state.compareTo(state) > 0 && observers.containsValue(entry)) {
            Event down = Event.downFrom(entry.state);
            if (down == null) break;
            entry.state = down.getTargetState();
            entry.observer.onStateChanged(owner, down);
        }
    }
}
