package app.request;

/** Stand-in for media3's SubtitleParser.Factory, under the app's name: what a PendingRequest parses subtitles with. */
public interface RequestFactory {
}
