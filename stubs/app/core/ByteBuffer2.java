package app.core;

import java.util.Arrays;

/**
 * Stand-in for media3's ParsableByteArray, under the app's name: data with a read position and a
 * limit; reads are big-endian. getBytes is the array under the name the Kotlin code reads.
 */
public final class ByteBuffer2 {
    public byte[] data;
    public int position;
    public int limit;

    public ByteBuffer2() {
        this.data = new byte[0];
    }

    public ByteBuffer2(int limit) {
        this.data = new byte[limit];
        this.limit = limit;
    }

    public byte[] getBytes() {
        return data;
    }

    public void reset(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        this.position = 0;
    }

    public void setData(byte[] data, int limit) {
        reset(data, limit);
    }

    /** Keeps the array (growing it when too small) and reads from the start up to limit. */
    public void resetLimit(int limit) {
        if (data.length < limit) data = new byte[limit];
        this.limit = limit;
        this.position = 0;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void setPosition(int position) {
        if (position < 0 || position > limit) throw new IllegalArgumentException("position " + position + " limit " + limit);
        this.position = position;
    }

    public void skipBytes(int count) {
        setPosition(position + count);
    }

    public void readBytes(byte[] target, int offset, int count) {
        System.arraycopy(data, position, target, offset, count);
        position += count;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readUnsignedInt24() {
        return (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /** Grows the array to at least capacity, keeping its content. */
    public void ensureCapacity(int capacity) {
        if (data.length < capacity) data = Arrays.copyOf(data, capacity);
    }
}
