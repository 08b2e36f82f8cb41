package app.util;

import app.core.ByteReader;

/**
 * Stand-in for two media3/Guava helpers under the app's name: TsUtil.readPcrFromPacket (the
 * program clock reference of one transport-stream packet) and a map-size check.
 */
public final class PackageNames {
    private PackageNames() {}

    /** The PCR (90 kHz) of the packet at startOfPacket when it belongs to pcrPid, else unset. */
    public static long readTimestamp(ByteReader packet, int startOfPacket, int pcrPid) {
        packet.setPosition(startOfPacket);
        if (packet.bytesLeft() < 5) return -9223372036854775807L;
        int tsPacketHeader = (packet.readUnsignedByte() << 24) | (packet.readUnsignedByte() << 16)
                | (packet.readUnsignedByte() << 8) | packet.readUnsignedByte();
        if ((tsPacketHeader & 0x800000) != 0) return -9223372036854775807L;
        int pid = (tsPacketHeader & 0x1FFF00) >> 8;
        if (pid != pcrPid) return -9223372036854775807L;
        boolean adaptationFieldExists = (tsPacketHeader & 0x20) != 0;
        if (!adaptationFieldExists) return -9223372036854775807L;
        int adaptationFieldLength = packet.readUnsignedByte();
        if (adaptationFieldLength >= 7 && packet.bytesLeft() >= 7) {
            int flags = packet.readUnsignedByte();
            if ((flags & 0x10) == 0x10) {
                byte[] pcrBytes = new byte[6];
                System.arraycopy(packet.data, packet.position, pcrBytes, 0, 6);
                packet.position += 6;
                return ((pcrBytes[0] & 0xFFL) << 25) | ((pcrBytes[1] & 0xFFL) << 17)
                        | ((pcrBytes[2] & 0xFFL) << 9) | ((pcrBytes[3] & 0xFFL) << 1) | ((pcrBytes[4] & 0xFFL) >> 7);
            }
        }
        return -9223372036854775807L;
    }

    /** The entry count must not exceed the room the array has. */
    public static void checkSize(int size, int capacity) {
        if (size > capacity) throw new IndexOutOfBoundsException("size " + size + " exceeds " + capacity);
    }
}
