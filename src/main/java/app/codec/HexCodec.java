package app.codec;

/**
 * Hex text to bytes, two digits per byte, upper or lower case. Text of odd length or with a
 * character that is not a hex digit is refused with IllegalArgumentException, which callers turn
 * into their own IOException.
 */
public final class HexCodec {
    private HexCodec() {
    }

    public static byte[] decode(String text) {
        int length = text.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException("Hex text has odd length " + length);
        }
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = Character.digit(text.charAt(i), 16);
            int low = Character.digit(text.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit at " + (high < 0 ? i : i + 1));
            }
            bytes[i / 2] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
