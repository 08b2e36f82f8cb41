package T;

import java.io.IOException;

/**
 * Stand-in for media3's ExtractorInput (minified T.p_2): a read position and a peek position.
 * read/readFully/h read; l/y/v peek; c/p skip; z/s advance the peek position; o resets it;
 * x is the peek position, j the length (-1 when unknown).
 */
public interface p_2 extends y.h_2 {
    long getPosition();

    long x();

    long j();

    void o();

    int read(byte[] buffer, int offset, int length) throws IOException;

    void readFully(byte[] buffer, int offset, int length) throws IOException;

    boolean h(byte[] buffer, int offset, int length, boolean allowEndOfInput) throws IOException;

    int l(byte[] buffer, int offset, int length) throws IOException;

    void y(byte[] buffer, int offset, int length) throws IOException;

    boolean v(byte[] buffer, int offset, int length, boolean allowEndOfInput) throws IOException;

    int c(int length) throws IOException;

    void p(int length) throws IOException;

    void z(int length) throws IOException;

    boolean s(int length, boolean allowEndOfInput) throws IOException;
}
