package extractor;

import app.extractor.ExtractorInput2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for media3's SingleSampleExtractor: a file that starts with a fixed signature
 * (signatureLength bytes, big-endian) and holds one sample, such as a PNG, BMP or JPEG image.
 */
public final class ChoiceAction implements Source {
    public final int signature;
    public final int signatureLength;
    public final String mimeType;
    private Channel output;
    private final ByteArrayOutputStream sample = new ByteArrayOutputStream();
    private boolean done;

    public ChoiceAction(int signature, int signatureLength, String mimeType) {
        this.signature = signature;
        this.signatureLength = signatureLength;
        this.mimeType = mimeType;
    }

    @Override public void init(Channel output) {
        this.output = output;
    }

    @Override public boolean sniff(ExtractorInput2 input) {
        byte[] head = new byte[signatureLength];
        try {
            int read = 0;
            while (read < signatureLength) {
                int n = input.peek(head, read, signatureLength - read);
                if (n < 0) return false;
                read += n;
            }
        } catch (IOException e) {
            return false;
        } finally {
            input.resetPeekPosition();
        }
        int value = 0;
        for (byte b : head) value = (value << 8) | (b & 0xFF);
        return value == signature;
    }

    @Override public int read(ExtractorInput2 input, PositionHolder seekPosition) {
        if (done) return -1;
        byte[] buffer = new byte[8192];
        try {
            while (true) {
                long left = input.getLength() < 0 ? buffer.length : input.getLength() - input.getPosition();
                if (left <= 0) break;
                int chunk = (int) Math.min(buffer.length, left);
                if (!input.readFully(buffer, 0, chunk, true)) break;
                sample.write(buffer, 0, chunk);
            }
        } catch (IOException e) {
            return -1;
        }
        done = true;
        if (output != null) {
            output.sample(mimeType, sample.toByteArray(), sample.size());
            output.endTracks();
        }
        return -1;
    }

    @Override public void seek(long position, long timeUs) {
        if (position == 0) {
            done = false;
            sample.reset();
        }
    }

    @Override public void release() {
    }

    @Override public Source unwrap() {
        return this;
    }

    @Override public List getFailureDetails() {
        return Collections.emptyList();
    }
}
