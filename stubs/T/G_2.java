package T;

/** Stand-in for media3's TrackOutput.CryptoData (minified T.G_2): the encryption of a sample. */
public final class G_2 {
    public final int a;
    public final byte[] b;

    public G_2(int cryptoMode, byte[] encryptionKey) {
        this.a = cryptoMode;
        this.b = encryptionKey;
    }
}
