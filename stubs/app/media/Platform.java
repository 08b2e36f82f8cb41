package app.media;

/** Stand-in for media3's ObuParser.SequenceHeader, under the app's name: the sequence a frame header belongs to. */
public final class Platform {
}
