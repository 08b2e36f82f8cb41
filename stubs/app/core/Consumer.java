package app.core;

/** Stand-in for media3's util Consumer, under the app's name: takes one value. */
public interface Consumer {
    void accept(Object value);
}
