package T;

import java.io.IOException;

/**
 * Stand-in for media3's TrackOutput (minified T.H_2): a the format; b/c sample data from a byte
 * array; d/e sample data read from an input; f the sample's metadata.
 */
public interface H_2 {
    void a(y.o_2 format);

    void b(B.A_2 data, int length, int flags);

    void c(int length, B.A_2 data);

    int d(y.h_2 input, int length, boolean allowEndOfInput) throws IOException;

    int e(y.h_2 input, int length, boolean allowEndOfInput) throws IOException;

    void f(long timeUs, int flags, int size, int offset, G_2 cryptoData);
}
