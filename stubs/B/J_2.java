package B;

/** Stand-in for media3's Util (minified B.J_2): time unit conversions that keep the unset value. */
public final class J_2 {
    private J_2() {}

    /** usToMs */
    public static long P(long timeUs) {
        return timeUs == -9223372036854775807L || timeUs == Long.MIN_VALUE ? timeUs : timeUs / 1000;
    }

    /** ceilDivide */
    public static int e(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }

    /** msToUs */
    public static long H(long timeMs) {
        return timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}
