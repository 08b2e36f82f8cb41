package app.text;

/** Stand-in for Guava's Splitter.Strategy, under the app's name: where separators start and end. */
public interface Strategy {
    /** The index of the next separator at or after start, or -1. */
    int separatorStart(CharSequence text, int start);

    /** The index just past the separator that starts at separatorPosition. */
    int separatorEnd(CharSequence text, int separatorPosition);
}
