package app.request;

import app.core.ByteBuffer2;

/**
 * Stand-in for media3's SubtitleTranscodingTrackOutput, under the app's name: the subtitle being
 * parsed (current, with its time offset), a scratch buffer and the track output samples go to.
 */
public final class PendingRequest implements app.channel.Consumer {
    public final ByteBuffer2 scratch = new ByteBuffer2();
    public final Output output;
    public Current current;
    /** The parser factory of a text track wrapped by CoverStore's extractor-output role. */
    public final RequestFactory factory;
    /** Set once the output has also seen non-text tracks. */
    public boolean stale;

    public PendingRequest(Output output) {
        this.output = output;
        this.factory = null;
    }

    /** A text track of an extractor output, parsed with factory before reaching delegate. */
    public PendingRequest(app.channel.Consumer delegate, RequestFactory factory) {
        this.output = new Output() {
            @Override public void write(int length, ByteBuffer2 data) {
                delegate.write(length, data);
            }

            @Override public void commit(long timeUs, int flags, int size, int offset, Object cryptoData) {
                delegate.commit(timeUs, flags, size, offset, cryptoData);
            }
        };
        this.factory = factory;
    }

    /** Samples pass on to the wrapped track output. */
    @Override
    public void write(int length, ByteBuffer2 data) {
        output.write(length, data);
    }

    @Override
    public void commit(long timeUs, int flags, int size, int offset, Object cryptoData) {
        output.commit(timeUs, flags, size, offset, cryptoData);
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
