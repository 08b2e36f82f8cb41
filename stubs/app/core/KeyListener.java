package app.core;

import java.math.BigInteger;
import java.math.RoundingMode;

/** Stand-in for media3's Util.scaleLargeValue, under the app's name: value * multiplier / divisor without overflow. */
public final class KeyListener {
    private KeyListener() {}

    public static long scaleLargeTimestamp(long value, long multiplier, long divisor, RoundingMode roundingMode) {
        if (value == 0 || multiplier == 0) return 0;
        if (divisor >= multiplier && divisor % multiplier == 0) {
            return divide(value, divisor / multiplier, roundingMode);
        }
        if (divisor < multiplier && multiplier % divisor == 0) {
            return Math.multiplyExact(value, multiplier / divisor);
        }
        BigInteger product = BigInteger.valueOf(value).multiply(BigInteger.valueOf(multiplier));
        BigInteger[] qr = product.divideAndRemainder(BigInteger.valueOf(divisor));
        long q = qr[0].longValueExact();
        if (qr[1].signum() == 0) return q;
        switch (roundingMode) {
            case UP: case CEILING: return product.signum() > 0 ? q + 1 : q;
            case HALF_UP: case HALF_EVEN: case HALF_DOWN:
                return qr[1].abs().shiftLeft(1).compareTo(BigInteger.valueOf(divisor)) >= 0 ? q + Long.signum(value) : q;
            default: return q;
        }
    }

    private static long divide(long value, long divisor, RoundingMode roundingMode) {
        long q = value / divisor;
        long r = value % divisor;
        if (r == 0) return q;
        switch (roundingMode) {
            case UP: return q + Long.signum(value);
            case CEILING: return value > 0 ? q + 1 : q;
            case FLOOR: return value < 0 ? q - 1 : q;
            case HALF_UP: case HALF_EVEN: case HALF_DOWN: return Math.abs(r) * 2 >= divisor ? q + Long.signum(value) : q;
            default: return q;
        }
    }
}
