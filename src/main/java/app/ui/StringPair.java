/*
 * Immutable pair holding two strings, first and second.
 */
package app.ui;

public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(String key, String value) {
        this.first = key;
        this.second = value;
    }
}
