package app.state;

/**
 * A mutable value shared between a holder and the code that updates it, such as the time of the
 * last navigation click that SoundEffects throttles against. kind names what the value is; kind 0
 * holds a time in {@code longValue}.
 */
public final class ValueHolder {
    public final int kind;
    public long longValue;

    public ValueHolder(int kind) {
        this.kind = kind;
    }
}
