/*
 * Accepts only names made of exactly 64 lowercase hex digits followed by .png.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;

public final class PngHashFilter implements FilenameFilter {
    public PngHashFilter() {
    }

    @Override
    public final boolean accept(File file, String name) {
        return name.matches("[a-f0-9]{64}\\.png");
    }
}
