package extractor;

/** Stand-in for media3's PositionHolder: where the next read should start. */
public final class PositionHolder {
    public long position;
}
