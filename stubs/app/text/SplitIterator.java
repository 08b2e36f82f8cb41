package app.text;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Stand-in for Guava's Splitter.SplittingIterator, under the app's name: the parts of text between
 * the separators the strategy finds, empty parts included.
 */
public final class SplitIterator implements Iterator<Object> {
    public final Object splitter;
    public final CharSequence text;
    public final Strategy strategy;
    private int offset;
    private boolean done;

    public SplitIterator(Object splitter, CharSequence text, Strategy strategy) {
        this.splitter = splitter;
        this.text = text;
        this.strategy = strategy;
    }

    @Override public boolean hasNext() {
        return !done;
    }

    @Override public Object next() {
        if (done) throw new NoSuchElementException();
        int start = offset;
        int separator = strategy.separatorStart(text, start);
        if (separator == -1) {
            done = true;
            return text.subSequence(start, text.length()).toString();
        }
        offset = strategy.separatorEnd(text, separator);
        if (offset == start && separator == start) {
            // An empty separator: advance one character so the split makes progress.
            offset++;
            if (offset > text.length()) done = true;
        }
        return text.subSequence(start, separator).toString();
    }
}
