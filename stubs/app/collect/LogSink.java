package app.collect;

/** Stand-in for Guava's ImmutableList empty-iterator holder, read by the app's code as Logs.defaultSink. */
public final class LogSink {
    public final Logs list;

    public LogSink(Logs list) {
        this.list = list;
    }
}
