package F;

/**
 * Stand-in for a media3 supplier lambda (minified F.n). Kind 0 supplies the value it was made
 * with (the load control the builder keeps).
 */
public final class n {
    public final int kind;
    public final Object value;

    public n(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public final Object get() {
        switch (kind) {
            default:
                return value;
        }
    }
}
