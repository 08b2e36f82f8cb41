package app.ui;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets of the stores, feeds and servers under the names their callers use. Every name
 * stands for UTF-8, the only text encoding the program writes or expects.
 */
public final class Charsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    public static final Charset UTF8 = StandardCharsets.UTF_8;
    public static final Charset utf8 = StandardCharsets.UTF_8;
    public static final Charset charset = StandardCharsets.UTF_8;
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
    public static final Charset TEXT = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
