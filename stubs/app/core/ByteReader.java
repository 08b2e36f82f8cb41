package app.core;

import java.util.Arrays;

/**
 * Stand-in for media3's ParsableByteArray, under the app's name ByteReader: data, a read position
 * and a limit.
 */
public final class ByteReader {
    public byte[] data;
    public int position;
    public int limit;

    public ByteReader() {
        this.data = new byte[0];
    }

    public ByteReader(int limit) {
        this.data = new byte[limit];
        this.limit = limit;
    }

    /** Makes room for at least limit bytes and resets position and limit to read them. */
    public void ensureCapacity(int limit) {
        if (data.length < limit) data = new byte[limit];
        this.position = 0;
        this.limit = limit;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void setPosition(int position) {
        if (position < 0 || position > limit) throw new IllegalArgumentException();
        this.position = position;
    }

    public void setLimit(int limit) {
        if (limit < 0 || limit > data.length) throw new IllegalArgumentException();
        this.limit = limit;
    }

    /** Appends bytes after the limit, growing the array as needed. */
    public void append(byte[] bytes, int length) {
        if (limit + length > data.length) data = Arrays.copyOf(data, limit + length);
        System.arraycopy(bytes, 0, data, limit, length);
        limit += length;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }
}
