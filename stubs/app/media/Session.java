package app.media;

import java.util.List;

/** Stand-in for a media3 playback session, under the app's name: info() lists its entries. */
public class Session {
    public final Info info;

    public Session(List<?> entries) {
        this.info = new Info(entries);
    }

    public Info info() {
        return info;
    }

    /** The session's entries. */
    public static final class Info {
        public final List<?> entries;

        public Info(List<?> entries) {
            this.entries = entries;
        }
    }
}
