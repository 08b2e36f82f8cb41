/*
 * Mutable status for one component; the fields are volatile so download threads and readers see
 * each other's writes.
 */
package app.components;

public final class ComponentState {
    public volatile long downloadedBytes;
    public volatile String message;
    public volatile ComponentDownloader task;
    public volatile boolean installed;
    public volatile boolean paused;
    public volatile String stage;
    public volatile String status;
    public volatile long totalBytes;
}
