/*
 * Reads unsigned values from a ByteBuffer2 source 8 bits, 16 bits or, for any other width, 4 bits
 * at a time, and separately steps through a long array using lastByte as an index mask.
 */
package app.core;

import app.reader.ValueSource;

import java.util.NoSuchElementException;

public final class NibbleCursor implements ValueSource {
    public int index;
    public int width;
    public int remaining;
    public int lastByte;
    public Object source;

    @Override
    public int length() {
        return -1;
    }

    @Override
    public int position() {
        return index;
    }

    @Override
    public int next() {
        ByteBuffer2 scanner = (ByteBuffer2) source;
        int type = width;
        if (type == 8) {
            return scanner.readUnsignedByte();
        }
        if (type == 16) {
            return scanner.readUnsignedShort();
        }
        // Any other width: two 4-bit values per byte, high nibble first.
        if (remaining++ % 2 == 0) {
            // remaining counts nibble reads: on an even count a fresh byte is read and cached in
            // lastByte, on an odd count its low half is returned, so a byte 0x5C yields 5 and then
            // 12.
            int i = scanner.readUnsignedByte();
            lastByte = i;
            return (i & 240) >> 4;
        }
        return lastByte & 15;
    }

    public long nextLong() {
        int count = remaining;
        if (count == 0) {
            throw new NoSuchElementException();
        }
        long[] values = (long[]) source;
        int current = index;
        long l = values[current];
        // With mask 7 and index 7, the next index is 8 & 7 = 0.
        this.index = lastByte & (current + 1);
        this.remaining = count - 1;
        return l;
    }
}
