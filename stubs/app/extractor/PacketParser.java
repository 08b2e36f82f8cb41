package app.extractor;

import app.core.ByteReader;

/**
 * Stand-in for media3's FlacFrameReader.checkFrameHeader, under the app's name: whether the bytes
 * at the reader's position hold a FLAC frame header for the stream; on success the frame's first
 * sample number goes into result.
 */
public final class PacketParser {
    private PacketParser() {}

    public static boolean checkFrameHeader(ByteReader data, TsInfo info, int frameStartMarker, SearchResult result) {
        int start = data.position;
        if (data.bytesLeft() < 4) return false;
        long frameHeaderBytes = ((data.data[start] & 0xFFL) << 24) | ((data.data[start + 1] & 0xFFL) << 16)
                | ((data.data[start + 2] & 0xFFL) << 8) | (data.data[start + 3] & 0xFFL);
        if ((frameHeaderBytes >>> 16) != frameStartMarker) return false;
        boolean isBlockSizeVariable = (frameHeaderBytes >>> 16 & 1) == 1;
        int channelAssignment = (int) (frameHeaderBytes >> 4 & 15);
        int bitsPerSampleKey = (int) (frameHeaderBytes >> 1 & 7);
        boolean reservedBit = (frameHeaderBytes & 1) == 1;
        int channels = channelAssignment <= 7 ? channelAssignment + 1 : channelAssignment <= 10 ? 2 : -1;
        if (channels != info.channels || reservedBit) return false;
        if (bitsPerSampleKey != 0 && bitsPerSampleKey == 3) return false;
        data.position = start + 4;
        // The UTF-8 coded frame or sample number.
        int first = data.bytesLeft() > 0 ? data.readUnsignedByte() : -1;
        if (first < 0) return false;
        long number;
        int extra;
        if ((first & 0x80) == 0) { number = first; extra = 0; }
        else if ((first & 0xE0) == 0xC0) { number = first & 0x1F; extra = 1; }
        else if ((first & 0xF0) == 0xE0) { number = first & 0x0F; extra = 2; }
        else if ((first & 0xF8) == 0xF0) { number = first & 0x07; extra = 3; }
        else if ((first & 0xFC) == 0xF8) { number = first & 0x03; extra = 4; }
        else if ((first & 0xFE) == 0xFC) { number = first & 0x01; extra = 5; }
        else if (first == 0xFE) { number = 0; extra = 6; }
        else return false;
        if (data.bytesLeft() < extra) return false;
        for (int i = 0; i < extra; i++) {
            int b = data.readUnsignedByte();
            if ((b & 0xC0) != 0x80) return false;
            number = (number << 6) | (b & 0x3F);
        }
        result.position = isBlockSizeVariable ? number : number * info.maxBlockSize;
        return true;
    }
}
