package app.codec;

/** Stand-in for media3's codec adapter callback, under the app's name: told when a codec has output. */
public interface CodecCallback {
}
