package app.media;

/**
 * A small function object of media3 (merged under the app's name; kind picks the role). Kind 0
 * maps one track group of a session to itself, so a transformed list keeps its entries; other
 * kinds are DelegatingExecutor's release callback and map nothing.
 */
public final class Clock implements app.function.Mapper, com.google.common.base.Function<Object, Object> {
    public final int kind;

    public Clock(int kind) {
        this.kind = kind;
    }

    @Override public Object apply(Object input) {
        return kind == 0 ? input : null;
    }
}
