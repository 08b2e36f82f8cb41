package app.util;

/**
 * Int codes that stand for the constants of a small enumeration, numbered from 1. values(n) lists
 * the codes of an n-constant enumeration in declaration order; ordinal turns a code back into its
 * 0-based position. Code 0 means "no constant" and has no position.
 */
public final class KeyCodeNames {
    private KeyCodeNames() {
    }

    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    public static int ordinal(int code) {
        if (code == 0) {
            throw new NullPointerException("No constant for code 0");
        }
        return code - 1;
    }
}
