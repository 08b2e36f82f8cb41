package app.media;

import java.nio.ByteBuffer;

/** Stand-in for media3's ObuParser.Obu, under the app's name: an AV1 OBU's type and payload. */
public final class Frame {
    public final int type;
    public final ByteBuffer buffer;

    public Frame(int type, ByteBuffer buffer) {
        this.type = type;
        this.buffer = buffer;
    }
}
