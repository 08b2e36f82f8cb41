package app.files;

/** File names of the received-files store: a transfer id followed by its suffix (".data", ".json", ".part"). */
public final class FileNames {
    private FileNames() {
    }

    public static String join(String id, String suffix) {
        return id + suffix;
    }
}
