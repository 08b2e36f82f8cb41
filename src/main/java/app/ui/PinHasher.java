/*
 * Hashes and checks the six-digit parental PIN with PBKDF2. createHash stores a random 16-byte
 * salt and the derived 32-byte key as "saltHex:keyHex", that is 32 plus 64 lowercase hex
 * characters. verifyPin splits that string, decodes both halves with fromHex, derives again with
 * the same salt, and compares in constant time. Input that fails the PIN format gives false, while
 * a corrupt stored value throws IllegalStateException with a message asking for the recovery code.
 */
package app.ui;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class PinHasher {
    private static final int ITERATIONS = 120000;
    private static final int KEY_BITS = 256;
    public static final SecureRandom random = new SecureRandom();

    public static byte[] deriveKey(String pin, byte[] salt) {
        // 120000 rounds of PBKDF2 with HMAC-SHA1 and a 256-bit output give a 32-byte key. A
        // missing algorithm turns into an unchecked IllegalStateException.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("当前系统无法验证家长密码", error);
        } finally {
            // Runs whether or not derivation succeeded and wipes the spec's copy of the PIN
            // characters. The caller's String is unaffected.
            spec.clearPassword();
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) {
            // Masking with 0xff makes a byte unsigned before formatting, so -1 becomes "ff" and
            // not a negative number. Locale.ROOT keeps ASCII digits on every device locale.
            value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return value.toString();
    }

    public static boolean isSixDigitPin(String pin) {
        // Exactly six ASCII digits; null, spaces, five or seven digits, and other number forms all
        // fail.
        return pin != null && pin.matches("[0-9]{6}");
    }

    public static String createHash(String pin) {
        if (!isSixDigitPin(pin)) {
            throw new IllegalArgumentException("请输入 6 位数字");
        }
        // The salt is random per call, so hashing the same PIN twice gives two different stored
        // strings, and both still verify.
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return toHex(salt) + ":" + toHex(deriveKey(pin, salt));
    }

    public static byte[] fromHex(String value) {
        // Two hex characters per byte. An odd-length input silently drops its last character,
        // because the length is halved by integer division.
        byte[] bytes = new byte[value.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            try {
                bytes[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
            } catch (NumberFormatException error) {
                // Partly decoded bytes are zeroed before throwing, so no fragment of the stored
                // value is left in the array.
                Arrays.fill(bytes, (byte) 0);
                throw new IllegalStateException("家长密码数据无法读取，请使用恢复码重设");
            }
        }
        return bytes;
    }

    public static boolean verifyPin(String pin, String storedValue) {
        if (!isSixDigitPin(pin)) {
            return false;
        }
        // The limit of -1 keeps trailing empty parts. "abc:" gives two parts, the second empty,
        // and then fails the length check instead of being accepted.
        String[] parts = storedValue.split(":", -1);
        if (parts.length != 2 || parts[0].length() != 32 || parts[1].length() != 64) {
            throw new IllegalStateException("家长密码数据无法读取，请使用恢复码重设");
        }
        // MessageDigest.isEqual compares the stored and derived keys without stopping at the first
        // differing byte.
        return MessageDigest.isEqual(fromHex(parts[1]), deriveKey(pin, fromHex(parts[0])));
    }
}
