package app.ui;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The one text encoding the stores and servers use for their files and bodies: UTF-8, under the
 * names its callers use.
 */
public final class TextEncoding {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    public static final Charset charset = StandardCharsets.UTF_8;

    private TextEncoding() {
    }
}
