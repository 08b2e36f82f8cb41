package app.time;

/** Stand-in for media3's Clock, under the app's name: the time sources the player reads. */
public interface Clock {
    long elapsedRealtime();

    long uptimeMillis();

    long nanoTime();
}
