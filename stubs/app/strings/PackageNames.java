package app.strings;

import java.util.Locale;

/** Stand-in for media3's Util.toUpperInvariant, under the app's name. */
public final class PackageNames {
    private PackageNames() {
    }

    public static String normalize(String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }
}
