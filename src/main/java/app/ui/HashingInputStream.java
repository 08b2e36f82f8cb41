/*
 * Passes reads through while feeding every returned byte into a SHA-256 digest, so once the stream
 * is consumed getHashKey yields a key for its content. Any failure to obtain or update the digest
 * drops it and makes the key "unknown", so hashing never breaks the read itself.
 */
package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.ui.DiagnosticLog2;

public final class HashingInputStream extends FilterInputStream {
  public MessageDigest digest;
  
  public String hash;
  
  public HashingInputStream(InputStream stream) {
    super(stream);
    try {
      // If SHA-256 is unavailable the digest stays null and reads go on unhashed.
      this.digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException|RuntimeException noSuchAlgorithmException) {}
  }
  
  public final int read() throws IOException {
    int i = this.in.read();
    if (i >= 0) {
      try {
        if (this.digest != null)
          this.digest.update((byte)i); 
      } catch (RuntimeException runtimeException) {
        this.digest = null;
      } 
      return i;
    } 
    return i;
  }
  
  public final int read(byte[] buffer, int offset, int length) throws IOException {
    int i = this.in.read(buffer, offset, length);
    // Only positive counts are hashed; -1 at end of stream and 0 leave the digest untouched.
    if (i > 0) {
      try {
        if (this.digest != null)
          this.digest.update(buffer, offset, i); 
      } catch (RuntimeException runtimeException) {
        this.digest = null;
      } 
      return i;
    } 
    return i;
  }
  
  /**
   * The hash is computed once and cached because digest() completes and resets the MessageDigest;
   * calling this early fixes the hash to the bytes read so far. The hex string is then passed
   * through DiagnosticLog2.hashedKey under "media" rather than returned raw.
   */
  public final String getHashKey() {
    String str;
    if (this.hash == null)
      try {
        this.hash = (this.digest == null) ? "unknown" : UpdateDownloader.toHex(this.digest.digest());
      } catch (RuntimeException runtimeException) {
        this.hash = "unknown";
      }  
    str = this.hash;
    try {
      return !"unknown".equals(str) ? DiagnosticLog2.hashedKey("media", str) : str;
    } catch (RuntimeException runtimeException) {
      return "unknown";
    } 
  }
}
