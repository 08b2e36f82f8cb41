package app.core;

/**
 * Stand-in for media3's ParsableByteArray, under the app's name: a byte array (bytes) with a read
 * position and a limit.
 */
public final class ByteBuffer2 {
    public byte[] bytes;
    public int position;
    public int limit;

    public ByteBuffer2() {
        this.bytes = new byte[0];
    }

    public ByteBuffer2(int limit) {
        this.bytes = new byte[limit];
        this.limit = limit;
    }

    public void reset(byte[] data, int limit) {
        this.bytes = data;
        this.limit = limit;
        this.position = 0;
    }

    public void setData(byte[] data, int limit) {
        reset(data, limit);
    }

    public int bytesLeft() {
        return limit - position;
    }

    public int readUnsignedByte() {
        return bytes[position++] & 0xFF;
    }
}
