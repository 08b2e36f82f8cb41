package app.core;

import android.os.Build;

/**
 * Stand-in for media3's Util, under the app's name: the device strings the player logs, value
 * clamping and ms-to-us conversion.
 */
public final class TimeScaler {
    /** Util.DEVICE_DEBUG_INFO */
    public static final String value = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;
    public static final String NAME = value;
    public static final String DEVICE_INFO = value;
    /** Util.EMPTY_BYTE_ARRAY */
    public static final byte[] FILL = new byte[0];
    public static final String DEFAULT_STRING = "";

    private TimeScaler() {}

    /** constrainValue */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * maybeInflate: when input starts with a zlib header (0x78), inflates its remaining bytes into
     * output and returns true; otherwise leaves both alone and returns false.
     */
    public static boolean inflate(ByteBuffer2 input, ByteBuffer2 output, java.util.zip.Inflater inflater) {
        if (input.bytesLeft() <= 0 || (input.data[input.position] & 0xFF) != 0x78) return false;
        if (inflater == null) inflater = new java.util.zip.Inflater();
        if (output.data.length < input.bytesLeft()) output.data = new byte[input.bytesLeft() * 2];
        inflater.setInput(input.data, input.position, input.bytesLeft());
        try {
            int outputSize = 0;
            while (true) {
                outputSize += inflater.inflate(output.data, outputSize, output.data.length - outputSize);
                if (inflater.finished()) {
                    output.reset(output.data, outputSize);
                    return true;
                }
                if (inflater.needsDictionary() || inflater.needsInput()) return false;
                if (outputSize == output.data.length) output.data = java.util.Arrays.copyOf(output.data, output.data.length * 2);
            }
        } catch (java.util.zip.DataFormatException e) {
            return false;
        } finally {
            inflater.reset();
        }
    }

    /** msToUs: the unset time stays unset. */
    public static long convert(long timeMs) {
        return timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}
