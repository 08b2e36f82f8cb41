package R;

/** Stand-in for media3's VideoFrameMetadataListener (in the app's R package under the name DialogState2). */
public interface DialogState2 {
    void onFrameMetadata(long presentationTimeUs, long releaseTimeNs, app.media.MediaFormat2 format, android.media.MediaFormat mediaFormat);
}
