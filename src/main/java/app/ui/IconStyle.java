/*
 * Immutable icon-style record whose constructor rejects invalid fields by throwing IOException.
 */
package app.ui;

import java.io.IOException;

public final class IconStyle {
    public final String type;
    public final String name;
    public final String description;

    public IconStyle(String type, String name, String description) throws IOException {
        // The type must pass isValidId, the name must be 1 to 40 characters and the description 1
        // to 80 characters.
        if (!IconPackManifest.isValidId(type) || name.isEmpty() || name.length() > 40
                || description.isEmpty() || description.length() > 80) {
            throw new IOException("图标风格定义无效");
        }
        this.type = type;
        this.name = name;
        this.description = description;
    }
}
