/*
 * Plain mutable holder of a path, byte size, sha256 string and revision, without behaviour.
 */
package app.ui;

public final class FileInfo {
    public String path;
    public long bytes;
    public String sha256;
    public int revision;
}
