package P;

/** Stand-in for media3's DefaultAllocator (minified P.e_2): the load control's allocator, which the stand-in player never fills. */
public final class e_2 {
}
