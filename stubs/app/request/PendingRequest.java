package app.request;

import app.core.ByteBuffer2;

/**
 * Stand-in for media3's SubtitleTranscodingTrackOutput, under the app's name: the subtitle being
 * parsed (current, with its time offset), a scratch buffer and the track output samples go to.
 */
public final class PendingRequest {
    public final ByteBuffer2 scratch = new ByteBuffer2();
    public final Output output;
    public Current current;

    public PendingRequest(Output output) {
        this.output = output;
    }

    /** The subtitle parser in use; timeOffset is Long.MAX_VALUE when none is set. */
    public static final class Current {
        public long timeOffset = Long.MAX_VALUE;
    }

    /** Stand-in for media3's TrackOutput: sample data, then the sample's metadata. */
    public interface Output {
        void write(int length, ByteBuffer2 data);

        void commit(long timeUs, int flags, int size, int offset, Object cryptoData);
    }
}
