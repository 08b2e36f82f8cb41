package app.channel;

import app.core.ByteBuffer2;

/**
 * Stand-in for media3's TrackOutput, under the name CoverStore's extractor-output role
 * uses: sample data, then the sample's metadata (the same calls as app.request.PendingRequest.Output).
 */
public interface Consumer {
    void write(int length, ByteBuffer2 data);

    void commit(long timeUs, int flags, int size, int offset, Object cryptoData);
}
