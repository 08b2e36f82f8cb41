package app.core;

/** Stand-in for media3's MediaLibraryInfo, under the app's name: the library's log tag. */
public final class LibraryInfo {
    public static final String tag = "media3";

    private LibraryInfo() {}
}
