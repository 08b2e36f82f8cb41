package B;

/** Stand-in for media3's ParsableByteArray (minified B.A_2): a data, b position, c limit; J skips bytes. */
public final class A_2 {
    public byte[] a;
    public int b;
    public int c;

    public A_2(byte[] data, int limit) {
        this.a = data;
        this.c = limit;
    }

    public final void J(int count) {
        int position = b + count;
        if (position < 0 || position > c) throw new IllegalArgumentException("position " + position + " limit " + c);
        b = position;
    }
}
