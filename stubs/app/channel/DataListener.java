package app.channel;

/** Stand-in for media3's SeekMap, under the app's name: what an extractor output is told about seeking. */
public interface DataListener {
}
