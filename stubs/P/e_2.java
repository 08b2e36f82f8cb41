package P;

/** Stand-in for media3's DefaultAllocator (minified P.e_2): 64 KiB segments, trimmed on reset. */
public final class e_2 {
    public final int individualAllocationSize = 65536;
    public int allocatedCount;
}
