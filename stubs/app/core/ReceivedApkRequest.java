package app.core;

/** Stand-in for media3's ParsableBitArray, under the app's name: reads bits from a byte buffer's remaining data. */
public final class ReceivedApkRequest {
    public byte[] data = new byte[0];
    public int byteOffset;
    public int bitOffset;
    public int byteLimit;

    public ReceivedApkRequest() {
    }

    /** Reads the first limit bytes of data. */
    public ReceivedApkRequest(byte[] data, int limit) {
        this.data = data;
        this.byteLimit = limit;
    }

    /** readBit */
    public boolean readBit() {
        return readBits(1) == 1;
    }

    public void reset(ByteBuffer2 buffer) {
        this.data = buffer.data;
        this.byteOffset = buffer.position;
        this.bitOffset = 0;
        this.byteLimit = buffer.limit;
    }

    public int bitsLeft() {
        return (byteLimit - byteOffset) * 8 - bitOffset;
    }

    public void setPosition(int position) {
        byteOffset = position / 8;
        bitOffset = position - byteOffset * 8;
    }

    public int readBits(int numBits) {
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = (data[byteOffset] >> (7 - bitOffset)) & 1;
            value = (value << 1) | bit;
            if (++bitOffset == 8) {
                bitOffset = 0;
                byteOffset++;
            }
        }
        return value;
    }

    public void byteAlign() {
        if (bitOffset != 0) {
            bitOffset = 0;
            byteOffset++;
        }
    }
}
