package app.ui;

/**
 * Adapts a Condition2 to Availability2; every mode value returns the delegate's isAvailable result.
 */
public final class DelegatingPredicate implements Availability2, Condition {
    public final int invoked;
    public final Condition2 delegate;

    public DelegatingPredicate(Condition2 predicate, int i) {
        this.invoked = i;
        this.delegate = predicate;
    }

    @Override
    public final boolean isAvailable() {
        switch (this.invoked) {
            default:
                return this.delegate.isAvailable();
        }
    }
}
